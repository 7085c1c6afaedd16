/*
 * Receives each "msgstatus" push and forwards it to MessageSenderStatusUpdater inside a trace. The
 * handler itself does not acknowledge; the updater sends the ack once the counts are stored.
 */
package com.alibaba.wukong.im.push.handler;

import android.util.Log;

import com.alibaba.wukong.idl.im.models.DeliveryMessageStatusModel;
import com.alibaba.wukong.im.TraceLogger;
import com.alibaba.wukong.im.TraceWrapper;
import com.laiwang.idl.client.push.ReceiverMessageHandler;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance serves every "msgstatus" push: the read counts of a message the current user sent.
 * The updater is created lazily, on the first notice.
 */
@Singleton
public class MessageSenderStatusHandler extends ReceiverMessageHandler<DeliveryMessageStatusModel> {

    @Inject
    protected Lazy<MessageSenderStatusUpdater> mMessageSenderStatusUpdater;

    protected MessageSenderStatusHandler() {
        super("msgstatus", DeliveryMessageStatusModel.class);
    }

    @Override
    public void onReceived(DeliveryMessageStatusModel msgNet, AckCallback ackCallback) {
        handleSenderStatus(msgNet, ackCallback);
    }

    public void handleSenderStatus(DeliveryMessageStatusModel model, AckCallback ackCallback) {
        Log.v("MsgSendStatusHandler", "receive DeliveryMessageStatusModel");
        // A null model is only logged, and the push is not acknowledged.
        if (null != model) {
            TraceWrapper trace = null;
            try {
                trace = TraceLogger.createTrace("[TAG] MsgSendSts start");
                // The trace id is the ack's mid, or an empty string when there is no ack callback.
                trace.infoWithId("[Push] MsgSendSts cid=" + model.conversationId + " mid=" + model.messageId,
                        ackCallback != null ? ackCallback.getMid() : "");
                // Lazy.get builds the updater on its first call and returns that same instance
                // afterwards.
                mMessageSenderStatusUpdater.get().updateSenderStatus(ackCallback, model);
            } finally {
                TraceLogger.endTrace(trace);
            }
        }
    }
}
