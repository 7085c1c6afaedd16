/*
 * Filled by SyncEngine.report. args leave out the last argument only when that argument was the
 * handler.
 */
package com.alibaba.wukong.sync;

import java.util.Map;

/**
 * The outcome of one call made through SyncEngine: its extras and its arguments (the handler left
 * out).
 */
public class SyncResult<T> {

    public boolean mSuccess;
    public Map<String, String> mExtras;
    public Object[] args;
}
