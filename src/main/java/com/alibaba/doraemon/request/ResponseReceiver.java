package com.alibaba.doraemon.request;

/**
 * Receives a Request's start, its finished Response and download progress in long sizes.
 */
public interface ResponseReceiver {
    void onRequestStarted(Request request);

    void onRequestFinsh(Request request, Response response);

    void onProgressChange(Request request, long totalSize, long downloadSize);
}
