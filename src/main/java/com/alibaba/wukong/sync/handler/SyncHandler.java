/*
 * Receives "sync" pushes, drops null payloads and pushes that arrive while a diff fetch is
 * running, then handles the payload on the ImContext executor. The push's extra sync type chooses
 * the path. Type 1 posts the too-long event and fetches the difference, and type 2 posts the
 * second too-long event and fetches state and then the diff. Any other value, including the 0 used
 * when the extra type is absent, hands the package and its ack to SyncService.
 */
package com.alibaba.wukong.sync.handler;

import android.util.Log;

import com.alibaba.wukong.idl.sync.models.SyncPushModel;
import com.alibaba.wukong.im.AckHelper;
import com.alibaba.wukong.im.ImContext;
import com.alibaba.wukong.sync.impl.SyncEventPoster;
import com.alibaba.wukong.im.TraceLogger;
import com.alibaba.wukong.im.TraceWrapper;
import com.alibaba.wukong.im.base.IMService;
import com.alibaba.wukong.im.utils.Utils;
import com.alibaba.wukong.sync.SyncService;
import com.laiwang.idl.client.push.ReceiverMessageHandler;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SyncHandler extends ReceiverMessageHandler {
    @Inject
    protected ImContext mIMContext;

    @Inject
    protected Lazy<SyncEventPoster> mSyncEventPoster;

    /**
     * Registers this handler for the "sync" topic with SyncPushModel as the payload class;
     * instances come from the inject adapter.
     */
    protected SyncHandler() {
        super("sync", SyncPushModel.class);
    }

    @Override
    public void onReceived(Object obj, final AckCallback ack) {
        // Any payload that is not a SyncPushModel throws ClassCastException here, while a null
        // payload passes through to the null check below.
        SyncPushModel pushModel = (SyncPushModel) obj;
        handleSyncPush(pushModel, ack);
    }

    public void handleSyncPush(final SyncPushModel pushModel, final ReceiverMessageHandler.AckCallback ack) {
        Log.v("SyncHandler", "receive SyncPushModel");

        TraceWrapper trace = null;
        try {
            trace = TraceLogger.createTrace("[TAG] SyncPush start");
            // A null model returns without calling ack, so no acknowledgement is sent for it.
            if (pushModel == null) {
                trace.error("[Push] Sync model null");
                return;
            }

            final SyncService syncService = IMService.getInstance().getSyncService();
            // While a diff is in progress the push is dropped, also without an ack.
            if (syncService.isDiffing()) {
                trace.error("[Push] getDiff is running");
                return;
            }

            // The outer finally ends the outer trace as soon as the task is queued, not when it
            // finishes running.
            mIMContext.getExecutor().execute(trace.wrapRunnable(new Runnable() {
                @Override
                public void run() {
                    TraceWrapper trace = null;
                    try{
                        trace = TraceLogger.createTrace("[TAG] SyncPush execute start");
                        // Stays 0 when syncExtraType is null, which sends the push down the
                        // processPackage branch.
                        int syncType = 0;
                        if (pushModel.syncExtraType != null) {
                            syncType = Utils.intValue(pushModel.syncExtraType.type);
                        }
                        trace.info("[Push] Sync Type " + syncType);

                        if (syncType == 1) {
                            mSyncEventPoster.get().onTooLong();
                            syncService.getDifference();
                        } else if (syncType != 2) {
                            // processPackage receives the ack, and the early return skips
                            // acknowledgeSuccess so the ack is not sent twice.
                            syncService.processPackage(pushModel.syncPushPackage, ack);
                            return;
                        } else {
                            mSyncEventPoster.get().onTooLong2();
                            syncService.getStateAndDiff();
                        }
                        // Reached only for types 1 and 2, after getDifference or getStateAndDiff
                        // returns; an exception from either call skips the ack.
                        AckHelper.acknowledgeSuccess(ack);
                    }finally {
                        TraceLogger.endTrace(trace);
                    }
                }
            }));
        }finally {
            TraceLogger.endTrace(trace);
        }
    }

}
