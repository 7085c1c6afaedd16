/*
 * Its callbacks come from SyncEventPoster on the UI thread, in the order the listeners were added.
 */
package com.alibaba.wukong.sync;

/**
 * Told when the server reports that the client fell too far behind to be sent changes one by one:
 * onTooLong for a pull of the difference, onTooLong2 for a pull of the whole state.
 */
public interface SyncEventListener {

    void onTooLong();

    void onTooLong2();
}
