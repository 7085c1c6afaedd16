/*
 * One read result from a Cache; FileCache returns it even for unfinished entries, marking those
 * through isIntegrity.
 */
package com.alibaba.doraemon.cache;

import java.io.InputStream;

public interface CacheEntity {
    InputStream getCacheData();

    byte[] getCacheDescription();

    boolean isIntegrity();

    long length();
}
