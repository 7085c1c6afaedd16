/*
 * Key-value store of byte data plus an optional description, with streaming writes and appends for
 * large content. FileCache is the file-backed form that Doraemon hands out for IMAGECACHE and
 * AUDIOCACHE.
 */
package com.alibaba.doraemon.cache;

import java.io.InputStream;

public interface Cache {
    void setCacheDir(String dir);

    boolean write(String key, byte[] data, byte[] description);

    boolean wirteHuge(String key, InputStream in, byte[] description);

    boolean appendHuge(String key, InputStream in, byte[] description);

    CacheEntity read(String key);

    boolean remove(String key);

    boolean has(String key);
}
