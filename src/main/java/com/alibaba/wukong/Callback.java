/*
 * Three outcomes of an asynchronous call: data, error code with reason, or progress.
 */
package com.alibaba.wukong;

/**
 * Result of an asynchronous call. The SDK delivers it on the main thread.
 */
public interface Callback<T> {

    void onSuccess(T data);

    void onException(String code, String reason);

    void onProgress(T data, int progress);
}
