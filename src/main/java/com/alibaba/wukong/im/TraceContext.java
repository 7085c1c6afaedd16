/*
 * Keeps a registry of trace references for the whole process, plus a current id for each thread.
 * obtain creates or returns an id's reference under the class lock. TraceIdReference calls
 * dropIfUnused after every count change. That call removes the entry once both counts are zero.
 */
package com.alibaba.wukong.im;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Holds one TraceIdReference per live trace id, and the trace id current on each thread. An id is
 * dropped once it has neither holders nor pending deliveries.
 */
public class TraceContext {

    private static final Map<String, TraceIdReference> references = new HashMap<String, TraceIdReference>();
    private static final ThreadLocal<String> currentTraceId = new ThreadLocal<String>();

    /**
     * A null id gives a reference to a new unique id; a known id gives its existing reference.
     */
    public static synchronized TraceIdReference obtain(String traceId, String tag) {
        if (traceId == null) {
            // A random UUID without its dashes, a 32-character hex string.
            traceId = UUID.randomUUID().toString().replace("-", "");
        }
        TraceIdReference ref = references.get(traceId);
        if (ref == null) {
            ref = new TraceIdReference(traceId, tag);
            references.put(traceId, ref);
        }
        return ref;
    }

    static synchronized void dropIfUnused(TraceIdReference ref) {
        if (ref.getRefCount() == 0 && ref.getPendingCount() == 0
                && references.get(ref.getTraceId()) == ref) {
            references.remove(ref.getTraceId());
        }
    }

    public static String getCurrentTraceId() {
        // ThreadLocal, so each thread sees only the id it set, and a thread that never set one
        // gets null.
        return currentTraceId.get();
    }

    public static void setCurrentTraceId(String traceId) {
        currentTraceId.set(traceId);
    }
}
