/*
 * Keeps a thread-safe list of SyncEventListeners. onTooLong and onTooLong2 each post one task to
 * the UI thread, which calls every listener in the order it was added. The list is read when the
 * task runs, not when it is posted, so a listener added in between is also called.
 */
package com.alibaba.wukong.sync.impl;

import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.sync.SyncEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Singleton;

/**
 * Tells the SyncEventListeners of sync events, on the UI thread.
 */
@Singleton
public class SyncEventPoster {

    private final List<SyncEventListener> listeners = Collections
            .synchronizedList(new ArrayList<SyncEventListener>());

    public SyncEventPoster() {
    }

    /**
     * Null is ignored.
     */
    public void addListener(SyncEventListener listener) {
        if (listener != null) {
            // Duplicates are kept, and such a listener is called once per entry.
            listeners.add(listener);
        }
    }

    public void removeListener(SyncEventListener listener) {
        if (listener != null) {
            // Removes one occurrence, the first; a listener that was never added is a no-op.
            listeners.remove(listener);
        }
    }

    public void onTooLong() {
        CallbackUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (SyncEventListener listener : listeners) {
                    listener.onTooLong();
                }
            }
        });
    }

    public void onTooLong2() {
        CallbackUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (SyncEventListener listener : listeners) {
                    listener.onTooLong2();
                }
            }
        });
    }
}
