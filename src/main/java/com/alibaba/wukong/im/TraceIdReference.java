/*
 * Counts two things per trace id, changing them under the object's lock. After each change it
 * notifies the static listeners and then asks TraceContext to drop the id if both counts are zero,
 * both outside that lock. retain and release track holders, and addPending and removePending track
 * deliveries. Both decrements stop at zero.
 */
package com.alibaba.wukong.im;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Counts the holders of a trace id and the deliveries still pending for it. Listeners hear of
 * every change.
 */
public class TraceIdReference {

    /**
     * Static and copy-on-write, so a listener can register while changed iterates; nothing here
     * removes one.
     */
    private static final List<TraceIdListener> listeners = new CopyOnWriteArrayList<TraceIdListener>();

    private final String traceId;
    private String tag;
    /**
     * A new reference starts with no holders; obtain alone does not retain.
     */
    private int refCount = 0;
    private int pendingCount = 0;

    TraceIdReference(String traceId, String tag) {
        this.traceId = traceId;
        this.tag = tag;
    }

    public static void registerListener(TraceIdListener listener) {
        listeners.add(listener);
    }

    public String getTraceId() {
        return traceId;
    }

    public synchronized String getTag() {
        return tag;
    }

    public synchronized void markLeaked(String tag) {
        this.tag = tag;
    }

    public synchronized int getRefCount() {
        return refCount;
    }

    public synchronized int getPendingCount() {
        return pendingCount;
    }

    public void retain() {
        synchronized (this) {
            refCount++;
        }
        // Runs after this lock is released, so listener calls and TraceContext's class lock are
        // never taken while it is held.
        changed();
    }

    /**
     * Returns the holders left.
     */
    public int release() {
        int left;
        synchronized (this) {
            // Releasing at zero leaves zero, e.g. two releases after one retain both return 0.
            if (refCount > 0) {
                refCount--;
            }
            // Read inside the lock, so the returned count reflects this call's own decrement even
            // if another thread changes it before changed runs.
            left = refCount;
        }
        changed();
        return left;
    }

    public void addPending() {
        synchronized (this) {
            pendingCount++;
        }
        changed();
    }

    public void removePending() {
        synchronized (this) {
            if (pendingCount > 0) {
                pendingCount--;
            }
        }
        changed();
    }

    private void changed() {
        for (TraceIdListener listener : listeners) {
            listener.onChanged(this);
        }
        TraceContext.dropIfUnused(this);
    }

    public interface TraceIdListener {
        void onChanged(TraceIdReference ref);
    }
}
