/*
 * Wrapping captures the id current on the calling thread. Running sets that id around the work and
 * then puts back whatever id the running thread had. Each wrap adds a pending count on the id's
 * TraceIdReference, and each run removes it; while the count is above zero, TraceContext keeps the
 * id. obtainMessage gives a Handler message whose callback is the wrapped runnable.
 */
package com.alibaba.wukong.im;

import android.os.Message;
import android.text.TextUtils;

import java.util.concurrent.Callable;

/**
 * Carries the current trace id into a runnable or callable run later, on any thread. The id stays
 * pending until the wrapped work has run.
 */
public class TraceCallbackWrapper {

    public Runnable wrapRunnable(final Runnable r) {
        final String traceId = TraceContext.getCurrentTraceId();
        // With no current id there is nothing to carry, so the input comes back as is, null
        // included.
        if (r == null || TextUtils.isEmpty(traceId)) {
            return r;
        }
        // obtain returns the existing reference for a live id; the tag only takes effect when a
        // new reference is created.
        final TraceIdReference ref = TraceContext.obtain(traceId, "r");
        ref.addPending();
        return new Runnable() {
            @Override
            public void run() {
                String previous = TraceContext.getCurrentTraceId();
                TraceContext.setCurrentTraceId(traceId);
                try {
                    r.run();
                } finally {
                    // Restored in finally, so an exception from the work does not leave this id
                    // set on a pooled thread.
                    TraceContext.setCurrentTraceId(previous);
                    ref.removePending();
                }
            }
        };
    }

    public Callable<?> wrapCallable(final Callable<?> c) {
        final String traceId = TraceContext.getCurrentTraceId();
        if (c == null || TextUtils.isEmpty(traceId)) {
            return c;
        }
        final TraceIdReference ref = TraceContext.obtain(traceId, "c");
        ref.addPending();
        return new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                String previous = TraceContext.getCurrentTraceId();
                TraceContext.setCurrentTraceId(traceId);
                try {
                    return c.call();
                } finally {
                    TraceContext.setCurrentTraceId(previous);
                    ref.removePending();
                }
            }
        };
    }

    public Message obtainMessage(Runnable r) {
        // Message.obtain with a null handler gives a message with no target, whose callback is the
        // wrapped runnable.
        return Message.obtain(null, wrapRunnable(r));
    }
}
