/*
 * Null-safe facade over a tracing object. Each call forwards to the wrapped trace, or does nothing
 * when it is null, so callers can log without checking.
 */
package com.alibaba.wukong.im;

import com.alibaba.doraemon.trace.Trace;

public class TraceWrapper {

    private Trace mTrace;

    public TraceWrapper(Trace trace) {
        mTrace = trace;
    }

    public void info(String msg) {
        if (mTrace != null) {
            mTrace.info(msg);
        }
    }

    public void error(String msg) {
        if (mTrace != null) {
            mTrace.error(msg);
        }
    }

    public void infoWithId(String msg, String anotherTraceId) {
        if (mTrace != null) {
            mTrace.info(msg, anotherTraceId);
        }
    }

    public void endTrace() {
        if (mTrace != null) {
            mTrace.endTrace();
        }
    }

    public Runnable wrapRunnable(Runnable runnable) {
        // With no trace, the runnable is returned as is rather than wrapped.
        return mTrace != null ? mTrace.wrapRunnable(runnable) : runnable;
    }

}
