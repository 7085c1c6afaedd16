/*
 * Static helpers with no state: null-safe unboxing, number parsing, md5 via the shared digest
 * helper, conversion between a string map and JSON text, and insertion into a sorted list.
 */
package com.alibaba.wukong.im.utils;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Small helpers of the IM layer: null-safe unboxing, JSON maps, md5.
 */
public class Utils {

    private Utils() {
    }

    /**
     * Null gives 0.
     */
    public static long longValue(Long value) {
        // The conditional unboxes only a non-null value, so a null never throws.
        return value == null ? 0 : value;
    }

    public static int intValue(Integer value) {
        return value == null ? 0 : value;
    }

    public static boolean booleanValue(Boolean value) {
        // Null counts as false.
        return value != null && value;
    }

    /**
     * Text that is not a number gives 0.
     */
    public static long toLong(String value) {
        try {
            // Long.parseLong throws NumberFormatException for null as well, so null, "12a" and
            // text beyond the long range (e.g. "9223372036854775808") all give 0.
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Lowercase hex md5 of the UTF-8 bytes; null gives null.
     */
    public static String md5(String text) {
        if (text == null) {
            return null;
        }
        try {
            // Every Java platform must support UTF-8, so the catch below is not expected to run.
            return com.alibaba.wukong.utils.Utils.digestToHex(text.getBytes("UTF-8"),
                    com.alibaba.wukong.utils.Utils.ALGORITHM_MD5);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A JSON object whose keys are the map's keys as text, e.g. {1: "a"} gives {"1":"a"}. A null
     * map gives null.
     */
    public static String toJson(Map<?, String> map) {
        if (map == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<?, String> entry : map.entrySet()) {
                // Entries with a null key are skipped.
                if (entry.getKey() != null) {
                    // Keys that turn into the same text collapse: an Integer 1 and a String "1"
                    // both become "1", and the later one in iteration order wins.
                    json.put(String.valueOf(entry.getKey()), entry.getValue());
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return json.toString();
    }

    /**
     * Inverse of toJson. Null, empty or unparsable text gives null.
     */
    public static Map<String, String> fromJson(String text) {
        // isEmpty covers both null and "".
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            // Text that is not a JSON object, such as "[1]", throws here and gives null.
            JSONObject json = new JSONObject(text);
            Map<String, String> map = new HashMap<String, String>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A JSON null becomes a Java null. Other values come back as text, e.g. 5 becomes
                // "5" and true becomes "true".
                map.put(key, json.isNull(key) ? null : json.getString(key));
            }
            return map;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * True for a path on this device ("/..." or "file:..."), which has to be uploaded before it
     * can be sent.
     */
    public static boolean isLocalUrl(String url) {
        return !TextUtils.isEmpty(url) && (url.startsWith("/") || url.startsWith("file:"));
    }

    /**
     * Inserts item after every element not greater than it, so a sorted list stays sorted.
     */
    public static <T extends Comparable<? super T>> void sortAdd(List<T> list, T item) {
        // Binary search for the first element greater than item. The list must already be sorted
        // ascending; otherwise the position is arbitrary.
        int low = 0;
        int high = list.size();
        while (low < high) {
            // The unsigned shift halves the sum correctly even if low + high passes
            // Integer.MAX_VALUE.
            int mid = (low + high) >>> 1;
            if (list.get(mid).compareTo(item) <= 0) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        // Example: [1,3,3,5] with item 3: low 0, high 4; mid 2 holds 3 ≤ 3, so low becomes 3; mid
        // 3 holds 5 > 3, so high becomes 3. The item goes in at index 3, after the existing 3s.
        list.add(low, item);
    }
}
