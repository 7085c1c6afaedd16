package com.alibaba.wukong.im;

/**
 * Told of the image memory cache's events. Each entry callback gets the image url and the entry's
 * size in bytes.
 */
public interface ConversationEventListener {
    void onOverflow(long maxSize, long currentSize);
    void onPut(String url, long size);
    void onHit(String url, long size);
    void onEvicted(String url, long size);
    void onTrimmed(String url, long size);
}
