/*
 * Detects DefaultTrace instances that were garbage-collected without endTrace. track wraps an
 * instance in a weak TraceRef tied to a shared reference queue and marks it started. untrack marks
 * it ended and forgets it. pollLostRefs drains the queue, and every collected ref not ended counts
 * as lost: in debug mode it throws, otherwise it marks the reference leaked and returns it for
 * release.
 */
package com.alibaba.wukong.im;

import com.alibaba.doraemon.Doraemon;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class TraceRefRegistry {

    /**
     * Static, so refs tracked by any registry are enqueued here and drained by any registry's
     * poll.
     */
    private final static ReferenceQueue<Object> refQueue = new ReferenceQueue<Object>();
    /**
     * Weak keys with weak TraceRef values keep the map from holding a trace alive. An entry
     * disappears once its trace is collected.
     */
    private final Map<DefaultTrace, TraceRef> refMap = Collections.synchronizedMap(new WeakHashMap<DefaultTrace, TraceRef>(10));

    public void track(String tag, TraceIdReference ref, DefaultTrace value) {
        TraceRef logRef = new TraceRef(value, refQueue, tag, ref);
        logRef.start();
        refMap.put(value, logRef);
    }

    public void untrack(DefaultTrace value) {
        TraceRef reference = refMap.get(value);
        if (reference != null) {
            reference.end();
            refMap.remove(value);
        }
    }

    public List<TraceIdReference> pollLostRefs() {
        TraceRef ref = (TraceRef) refQueue.poll();
        List<TraceIdReference> errRefs = new ArrayList<TraceIdReference>();
        while (ref != null) {
            // Only state 2, set by end, counts as properly closed. States 0 and 1 are reported.
            if (ref.getState() != 2) {
                if (Doraemon.getDebugMode()) {
                    throw new RuntimeException("Some Places " + ref.getTag() + " should call endTrace !");
                } else {
                    if (ref.traceIdRef != null) {
                        errRefs.add(ref.traceIdRef);
                        ref.traceIdRef.markLeaked(ref.getTag());
                    }
                }
            }
            ref = (TraceRef) refQueue.poll();
        }

        return errRefs;
    }

    /**
     * Holds the tag and the reference so that they stay available after the trace itself has been
     * collected.
     */
    public class TraceRef extends WeakReference<DefaultTrace> {

        private int state = 0; // 0, 创建 1, start 2, end
        public String tag = "";
        public TraceIdReference traceIdRef;

        public TraceRef(DefaultTrace r, ReferenceQueue<? super DefaultTrace> q, String tag, TraceIdReference ref) {
            super(r, q);
            this.tag = tag;
            this.traceIdRef = ref;
        }

        public void start() {
            state = 1;
        }

        public void end() {
            state = 2;
        }

        public int getState() {
            return state;
        }

        public String getTag() {
            return tag;
        }
    }

}
