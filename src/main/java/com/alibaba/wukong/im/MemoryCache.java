/*
 * Entry keys show what each entry holds: "b|" plus the url for bytes, and "d", the display mode
 * and "|" plus the url for drawables. One url can thus hold bytes and several drawables at once.
 * urlOf strips everything up to the first '|' for listener reports, and getMemoryStatus parses the
 * mode back out of drawable keys. Writes go through a synchronized put that clears the evicted
 * flag before storing and checks it afterwards, and entryRemoved sets that flag; this is how
 * onOverflow learns that a put evicted.
 */
package com.alibaba.wukong.im;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import com.alibaba.doraemon.image.ImageMemoryStatus;

import java.util.HashMap;
import java.util.Map;

/**
 * Decoded drawables (by url and display mode) and downloaded bytes (by url) in one LRU with a byte
 * budget of an eighth of the app's memory class. The listener hears of each put, hit, eviction
 * and trim, and gets onOverflow(maxSize, currentSize) after a put that had to evict.
 */
public class MemoryCache {

    static class CacheEntry {
        byte[] bytes;
    }

    private final LruCache<String, Object> cache;
    /**
     * An eighth of the memory class, in bytes, e.g. a memory class of 64 gives 8388608. The
     * LruCache counts in the same unit because sizeOf returns byte counts.
     */
    private final long maxSize;
    private final Map<String, String> localFiles = new HashMap<String, String>();
    private ConversationEventListener listener;
    /**
     * Set only inside trim, so entryRemoved can tell a trim from an eviction caused by put.
     */
    private boolean trimming;
    /**
     * Cleared at the start of each put and set by entryRemoved, so afterwards it tells whether
     * that put evicted anything.
     */
    private boolean evicted;

    public MemoryCache(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        maxSize = am.getMemoryClass() * 1024L * 1024L / 8;
        cache = new LruCache<String, Object>((int) maxSize) {
            @Override
            protected int sizeOf(String key, Object value) {
                return sizeOfValue(value);
            }

            @Override
            protected void entryRemoved(boolean evict, String key, Object oldValue, Object newValue) {
                // evict is false when put replaces an existing key, so replacements are not
                // reported.
                if (evict && listener != null) {
                    if (trimming) {
                        listener.onTrimmed(urlOf(key), sizeOfValue(oldValue));
                    } else {
                        evicted = true;
                        listener.onEvicted(urlOf(key), sizeOfValue(oldValue));
                    }
                }
            }
        };
    }

    public void setEventListener(ConversationEventListener listener) {
        this.listener = listener;
    }

    public CacheEntry getEntry(String url) {
        return (CacheEntry) hit("b|" + url);
    }

    public boolean hasBytes(String url) {
        // snapshot works on a copy, so this check leaves the LRU order alone and fires no onHit,
        // unlike getEntry.
        return cache.snapshot().containsKey("b|" + url);
    }

    public void putBytes(String url, byte[] bytes, int pixels) {
        CacheEntry entry = new CacheEntry();
        entry.bytes = bytes;
        put("b|" + url, entry);
    }

    public BitmapDrawable getDrawable(String url, int displayMode) {
        return (BitmapDrawable) hit("d" + displayMode + "|" + url);
    }

    public boolean hasDrawable(String url, int displayMode) {
        return cache.snapshot().containsKey("d" + displayMode + "|" + url);
    }

    public void putDrawable(String url, int displayMode, BitmapDrawable drawable) {
        put("d" + displayMode + "|" + url, drawable);
    }

    public synchronized void putLocalFile(String url, String localPath) {
        localFiles.put(url, localPath);
    }

    public void trim(long maxToKeep) {
        synchronized (this) {
            trimming = true;
            // Capped at maxSize. trimToSize evicts least recently used entries until the total is
            // at most the target.
            cache.trimToSize((int) Math.min(maxToKeep, maxSize));
            trimming = false;
        }
    }

    /**
     * Keeps at most rate times the budget, e.g. 0.5f keeps half of it.
     */
    public void trim(float rate) {
        // e.g. with maxSize 8388608, 0.5f trims to 4194304.
        trim((long) (maxSize * rate));
    }

    public ImageMemoryStatus getMemoryStatus() {
        ImageMemoryStatus status = new ImageMemoryStatus();
        for (String key : cache.snapshot().keySet()) {
            // Only drawable keys count; byte entries start with "b".
            if (key.startsWith("d")) {
                ImageMemoryStatus.BitmapStatus bitmap = new ImageMemoryStatus.BitmapStatus();
                bitmap.mUrl = urlOf(key);
                // The mode is the digits between "d" and the first '|', e.g. "d2|a.png" gives 2.
                bitmap.mDisplayMode = Integer.parseInt(key.substring(1, key.indexOf('|')));
                status.mBitmapStatus.add(bitmap);
            }
        }
        return status;
    }

    public long getMemorySize() {
        return cache.size();
    }

    public long getMaxMemorySize() {
        return maxSize;
    }

    private Object hit(String key) {
        // get marks a found entry as most recently used; misses are not reported.
        Object value = cache.get(key);
        if (value != null && listener != null) {
            listener.onHit(urlOf(key), sizeOfValue(value));
        }
        return value;
    }

    private synchronized void put(String key, Object value) {
        // Reset first, so an eviction from an earlier put is not counted again.
        evicted = false;
        cache.put(key, value);
        if (listener != null) {
            listener.onPut(urlOf(key), sizeOfValue(value));
            if (evicted) {
                // cache.size() is the total in bytes after the eviction.
                listener.onOverflow(maxSize, cache.size());
            }
        }
    }

    private static int sizeOfValue(Object value) {
        // Only CacheEntry and BitmapDrawable values are ever put, so the cast covers every stored
        // value.
        return value instanceof CacheEntry ? ((CacheEntry) value).bytes.length
                : ((BitmapDrawable) value).getBitmap().getByteCount();
    }

    private static String urlOf(String key) {
        // A key without '|' comes back whole, since indexOf gives -1 and the substring then starts
        // at 0.
        return key.substring(key.indexOf('|') + 1);
    }
}
