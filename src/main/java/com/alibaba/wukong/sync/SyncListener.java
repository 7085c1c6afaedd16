/*
 * Registered per service method through SyncEngine.addSyncListener. onResult runs on the thread
 * that delivered the outcome, which need not be the UI thread.
 */
package com.alibaba.wukong.sync;

import java.lang.reflect.Type;

/**
 * Hears the outcome of every call of one service method made through SyncEngine. argTypes are the
 * types of that method's arguments, the handler left out.
 */
public abstract class SyncListener<T> {

    public SyncListener(Type[] argTypes) {
    }

    public abstract void onResult(SyncResult<T> result);
}
