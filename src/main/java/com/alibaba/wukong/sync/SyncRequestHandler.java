/*
 * Must be the last argument of a service call made through SyncEngine. The engine finds it by
 * type, sends its own Call in its place, and forwards success and final failure to it.
 */
package com.alibaba.wukong.sync;

import android.util.Log;

import com.laiwang.idl.client.BaseRequestHandler;
import com.laiwang.idl.service.ResultError;

import java.util.Map;

/**
 * The handler of a call made through SyncEngine. Its extras travel with the call to the
 * SyncListeners. A failure reaches caught only once SyncEngine gives the call up.
 */
public abstract class SyncRequestHandler<T> extends BaseRequestHandler<T> {

    /**
     * Package-private so SyncEngine.report can copy it into SyncResult.mExtras; it may be null.
     */
    final Map<String, String> mExtras;

    public SyncRequestHandler(Map<String, String> extras) {
        mExtras = extras;
    }

    @Override
    public void caught(ResultError error, Throwable t) {
        Log.w("SyncRequestHandler", "call failed " + (error == null ? t : error.code + " " + error.reason));
    }
}
