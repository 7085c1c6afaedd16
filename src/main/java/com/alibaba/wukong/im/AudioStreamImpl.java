/*
 * Ties a stream audio message to its state and to the upload task, which is attached after
 * construction.
 */
package com.alibaba.wukong.im;

/**
 * Controller of a stream audio message. State 1 means the stream is finished, so the message is
 * sent as a plain audio message; state 2 means it was cancelled.
 */
public class AudioStreamImpl implements AudioStreamController {

    private final MessageImpl mMessage;

    /**
     * Volatile so that getState, called from any thread, sees the latest value written.
     */
    private volatile int mState;

    private MediaUploader.UploadTask mUploadTask;

    public AudioStreamImpl(MessageImpl message) {
        mMessage = message;
    }

    public int getState() {
        return mState;
    }

    public void setUploadTask(MediaUploader.UploadTask task) {
        mUploadTask = task;
    }
}
