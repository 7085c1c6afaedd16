/*
 * Receives pushes of kind "readstatus" and decodes each payload as a MessageReadStatusListModel.
 * For each non-null model it opens a trace and forwards the model's read-status list, the ack
 * callback and the flag true to the lazily obtained MessageReceiverStatusUpdater.
 */
package com.alibaba.wukong.im.push.handler;

import android.util.Log;

import com.alibaba.wukong.idl.im.models.MessageReadStatusListModel;
import com.alibaba.wukong.im.TraceLogger;
import com.alibaba.wukong.im.TraceWrapper;
import com.laiwang.idl.client.push.ReceiverMessageHandler;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MessageReceiverStatusHandler extends ReceiverMessageHandler<MessageReadStatusListModel> {

    @Inject
    protected Lazy<MessageReceiverStatusUpdater> mMessageReceiverStatusUpdater;

    protected MessageReceiverStatusHandler() {
        super("readstatus", MessageReadStatusListModel.class);
    }

    @Override
    public void onReceived(MessageReadStatusListModel msgNet, AckCallback ackCallback) {
        handleReadStatus(msgNet, ackCallback);
    }

    public void handleReadStatus(final MessageReadStatusListModel model, final AckCallback ackCallback) {
        Log.v("MsgReceStatusHandler", "receive MessageReadStatusListModel");
        // A null model is dropped without acking, so the callback is left unanswered.
        if (null != model) {
            TraceWrapper trace = null;
            try {
                trace = TraceLogger.createTrace("[TAG] MsgReceSts start");
                // Only the callback's mid is logged, or an empty string when there is no callback.
                // The null callback is still forwarded.
                trace.infoWithId("[Push] MsgReceSts", ackCallback != null ? ackCallback.getMid() : "");

                // Only readStatusList is passed on, not the whole model; a null list inside a
                // non-null model reaches the updater as is.
                mMessageReceiverStatusUpdater.get().updateReceiverStatus(ackCallback, model.readStatusList, true);
            } finally {
                // The trace is closed even if the updater throws. If createTrace threw, endTrace
                // is given null.
                TraceLogger.endTrace(trace);
            }
        }
    }
}
