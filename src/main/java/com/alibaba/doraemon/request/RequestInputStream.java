/*
 * Response body that is both a stream and, when small enough, a byte array.
 */
package com.alibaba.doraemon.request;

import java.io.InputStream;

public abstract class RequestInputStream extends InputStream {
    /**
     * Returns null when the body is too large to be held in memory.
     */
    public abstract byte[] toBytes();

    /**
     * Callers can read from the stream whenever toBytes gives null.
     */
    public abstract int length();
}
