/*
 * Tracing contract: traces opened by id and file name, info and error records, links between trace
 * ids, wrappers for Runnable, Callable and Message, and export to a stream by category, level and
 * date range.
 */
package com.alibaba.doraemon.trace;

import android.os.Message;

import java.io.OutputStream;
import java.util.Date;
import java.util.concurrent.Callable;

public interface Trace {
    void startTrace(String id, String fileName, String... args);

    void endTrace();

    void info(String... args);

    void error(String... args);

    void bridge(String traceIdA, String traceIdB);

    void bridgeFrom(String traceIdFrom);

    void bridgeTo(String traceIdTo);

    Runnable wrapRunnable(Runnable r);

    Callable<?> wrapCallable(Callable<?> c);

    Message obtainMessage(Runnable r);

    void fill2OutputStream(OutputStream os, String category, int level, Date start, Date end);
}
