/*
 * Plain data holder for a count, the device SDK level read at construction, and a list of
 * timestamped records with category, args and content.
 */
package com.alibaba.wukong.im;

import android.os.Build;

import java.util.ArrayList;

public class TraceConfig {
    public static class Record {
        public long timestamp;
        public String category;
        public String[] args;
        public String content;
    }

    public int count;
    public int sdkVersion = Build.VERSION.SDK_INT;
    public ArrayList<Record> records = new ArrayList<>();

}
