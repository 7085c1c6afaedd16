/*
 * Cache backend a Request can be given: it stores a body read from a stream, reads it back as a
 * Response and removes it, each time given the Request.
 */
package com.alibaba.doraemon.request;

import java.io.InputStream;

public interface CacheClient {
    boolean onSaveData(Request request, InputStream inputStream, long length, byte[] extraBytes);

    Response onReadData(Request request);

    boolean onRemoveData(Request request);
}
