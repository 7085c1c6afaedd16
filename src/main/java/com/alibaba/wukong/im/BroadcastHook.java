/*
 * Reroutes LocalBroadcastManager's private pending-broadcast list and handler through tracing
 * subclasses, using reflection, so that broadcasts carry the current trace id across the hop to
 * the handler. install must run before broadcasts are sent for them to be seen.
 * PendingBroadcastList tags each queued broadcast and its receivers. HandlerProxy forwards every
 * message to the original handler and then clears the trace id.
 */
package com.alibaba.wukong.im;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alibaba.doraemon.utils.ReflectUtils;

import java.util.ArrayList;

public class BroadcastHook {

    public static void install(Context context) {
        // add hook
        hookPendingBroadcasts(context);
    }

    private static void hookPendingBroadcasts(Context context) {
        Object pendingBroadcasts;
        try {
            // Entries already queued are copied into the replacement list so that none are lost
            // when the field is swapped. If the handler swap below fails, the list replacement
            // still stays in place.
            pendingBroadcasts = ReflectUtils.getProperty(LocalBroadcastManager.getInstance(context),
                "mPendingBroadcasts");
            PendingBroadcastList list = new PendingBroadcastList();
            list.addAll((ArrayList)pendingBroadcasts);
            ReflectUtils.setProperty(LocalBroadcastManager.getInstance(context), "mPendingBroadcasts", list);

            // hook send handler
            Object handler = ReflectUtils.getProperty(LocalBroadcastManager.getInstance(context), "mHandler");
            // The proxy is built on the original handler's looper, so forwarded messages still run
            // on the same thread as before.
            HandlerProxy proxy = new HandlerProxy((Handler)handler);
            ReflectUtils.setProperty(LocalBroadcastManager.getInstance(context), "mHandler", proxy);

        } catch (NoSuchFieldException | IllegalAccessException e){
            e.printStackTrace();
        }
    }

    static class HandlerProxy extends Handler {
        private Handler target;

        public HandlerProxy(Handler handler) {
            super(handler.getLooper());
            target = handler;
        }

        @Override
        public void handleMessage(Message msg) {
            // Delivery is forwarded first. The trace id read afterwards is whatever the dispatch
            // left current. Only messages whose what is 1 drop one pending count and clear the
            // current id.
            synchronized (this) {
                if (target != null) {
                    target.dispatchMessage(msg);

                    if (msg.what == 1) {
                        // notify
                        String curTraceId = TraceContext.getCurrentTraceId();
                        if (!TextUtils.isEmpty(curTraceId)) {
                            TraceIdReference ref = TraceContext.obtain(curTraceId, "h");
                            ref.removePending();
                            TraceContext.setCurrentTraceId(null);
                        }
                    }
                }
            }
        }
    }

}
