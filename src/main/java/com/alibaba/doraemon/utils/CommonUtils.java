/*
 * Thread checks, JSON-to-map conversion and stack trace text for Android code.
 */
package com.alibaba.doraemon.utils;

import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CommonUtils {

    public static void throwExceptionNotMainThread() {
        // Looper.myLooper() is null on a thread without a looper, and that also counts as not the
        // main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("This method must be called on the main thread");
        }
    }

    public static void throwExceptionIfInMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("This method must not be called on the main thread");
        }
    }

    /**
     * Reads a JSON object into a map of string values. Text that is not a JSON object gives an
     * empty map.
     */
    public static Map<String, String> json2Map(String json) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            // Malformed text or a JSON array throws here, before any key is read, so the map comes
            // back empty.
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns numbers, booleans and nested values into text, so {"a":1} maps a
                // to "1".
                map.put(key, object.optString(key));
            }
        } catch (JSONException e) {
            Log.w("CommonUtils", "json2Map: " + e.getMessage());
        }
        return map;
    }

    public static String getStackMsg(Throwable e) {
        // Gives the full trace, causes included, as one string.
        return Log.getStackTraceString(e);
    }
}
