/*
 * Callbacks for one upload, keyed by the request id that uploadStream hands out, and all called on
 * the executor thread that runs the task.
 */
package com.alibaba.wukong.im;

/**
 * Told how an upload by {@link MediaUploader} goes. On success mediaId is the id the media server
 * gave the file.
 */
public interface MediaUploadListener {

    public void onUploadFailed(String requestId, int error, String msg);

    public void onUploadSuccess(String requestId, String mediaId);

    public void onUploadProgress(String requestId, int totalBytes, int transferredBytes, int percentage);
}
