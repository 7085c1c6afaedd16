/*
 * Receives pushes of ConversationPrivateModel and hands each one, with its ack, to the lazily
 * created ConversationPrivateUpdater, logging the conversation id and the push message id.
 */
package com.alibaba.wukong.im.push.handler;

import android.util.Log;

import com.alibaba.wukong.idl.im.models.ConversationPrivateModel;
import com.alibaba.wukong.im.TraceLogger;
import com.alibaba.wukong.im.TraceWrapper;
import com.laiwang.idl.client.push.ReceiverMessageHandler;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * 会话专属信息推送消息处理器.
 */
@Singleton
public class ConversationPrivateHandler extends ReceiverMessageHandler {
    @Inject
    protected Lazy<ConversationPrivateUpdater> mConversationPrivateUpdater;

    @Override
    public void onReceived(Object message, AckCallback ack) {
        handleConversationPrivate((ConversationPrivateModel) message, ack);
    }

    protected ConversationPrivateHandler() {
        // Gives the superclass the "conp" key and the model class that onReceived casts each
        // message to.
        super("conp", ConversationPrivateModel.class);
    }

    public void handleConversationPrivate(final ConversationPrivateModel model,
                                          final ReceiverMessageHandler.AckCallback ack) {
        Log.v("ConvPriHandler", "receive ConversationSortModel");
        // A null model returns without an acknowledgement.
        if (model == null) {
            return;
        }

        TraceWrapper trace = null;
        try {
            trace = TraceLogger.createTrace("[TAG] ConvPri start");
            // The ack may be null here; an empty id is logged in its place.
            trace.infoWithId("[Push] ConvPri cid=" + model.conversationId,
                    ack != null ? ack.getMid() : "");

            // The first get creates the updater, and later calls return that same instance through
            // the Lazy.
            mConversationPrivateUpdater.get().updateConversationPrivate(ack, model);
        } finally {
            TraceLogger.endTrace(trace);
        }
    }

}
