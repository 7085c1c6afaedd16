/*
 * Snapshot holder returned by ImageMagician.dumpImageMemory: a public list of per-bitmap entries,
 * each a bag of public fields set by whoever builds it.
 */
package com.alibaba.doraemon.image;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ImageMemoryStatus {
    public List<BitmapStatus> mBitmapStatus = new ArrayList<BitmapStatus>();

    public static class BitmapStatus {
        public String mUrl;
        public int mDisplayMode;
        public List<View> mViews;
        public List<String> mActivitys;
    }
}
