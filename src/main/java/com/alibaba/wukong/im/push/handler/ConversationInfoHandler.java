/*
 * Handles conversation notification pushes by writing a trace entry with the conversation id and
 * message id. It then passes the notification and its ack callback to ConversationInfoUpdater;
 * this handler never acknowledges the push itself. The updater is obtained through Lazy, so it is
 * built only when the first notification arrives.
 */
package com.alibaba.wukong.im.push.handler;

import android.util.Log;

import com.alibaba.wukong.idl.im.models.ConversationNotificationModel;
import com.alibaba.wukong.im.TraceWrapper;
import com.alibaba.wukong.im.TraceLogger;
import com.laiwang.idl.client.push.ReceiverMessageHandler;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ConversationInfoHandler extends ReceiverMessageHandler<ConversationNotificationModel> {
    private static final String TAG = "ConvNotifyHandler";

    @Inject
    protected Lazy<ConversationInfoUpdater> mConversationInfoUpdater;

    @Override
    public void onReceived(ConversationNotificationModel model, AckCallback ack) {
        handleConversationNotification(model, ack);
    }

    protected ConversationInfoHandler() {
        super("convex", ConversationNotificationModel.class);
    }

    public void handleConversationNotification(
            final ConversationNotificationModel notificationModel,
            final AckCallback ack) {
        Log.v(TAG, "receive ConversationNotificationModel");
        // A null model returns before any trace is written and without acknowledging.
        if (notificationModel == null) {
            return;
        }

        TraceWrapper trace = null;
        try {
            trace = TraceLogger.createTrace("[TAG] ConvNotify start");

            trace.infoWithId("[Push] ConvNotify  cid=" + notificationModel.conversationId, ack != null ? ack.getMid() : "");

            // The update is called on this thread inside the trace, so the trace ends only after
            // updateConversationInfo returns.
            mConversationInfoUpdater.get().updateConversationInfo(ack, notificationModel);
        } finally {
            TraceLogger.endTrace(trace);
        }
    }
}
