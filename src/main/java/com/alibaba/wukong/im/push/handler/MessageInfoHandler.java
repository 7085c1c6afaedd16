/*
 * Receives pushes of kind "msgInfo" and decodes each payload as a MessageNoticeModel. It hands
 * every non-null notice, together with its ack callback, to a lazily created MessageInfoUpdater,
 * and wraps the hand-off in a trace.
 */
package com.alibaba.wukong.im.push.handler;

import android.util.Log;

import com.alibaba.wukong.idl.im.models.MessageNoticeModel;
import com.alibaba.wukong.im.TraceLogger;
import com.alibaba.wukong.im.TraceWrapper;
import com.laiwang.idl.client.push.ReceiverMessageHandler;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MessageInfoHandler extends ReceiverMessageHandler<MessageNoticeModel> {

    @Inject
    protected Lazy<MessageInfoUpdater> mMessageInfoUpdater;

    protected MessageInfoHandler() {
        super("msgInfo", MessageNoticeModel.class);
    }

    @Override
    public void onReceived(MessageNoticeModel msgNet, AckCallback ackCallback) {
        handleNotice(msgNet, ackCallback);
    }

    public void handleNotice(final MessageNoticeModel notice, final AckCallback ackCallback) {
        Log.v("MessageInfoHandler", "receive MessageNoticeModel");
        // A null notice is dropped without calling the ack callback at all, so it is neither
        // acknowledged nor failed.
        if (null != notice) {
            TraceWrapper trace = null;
            try {
                trace = TraceLogger.createTrace("[TAG] MsgInfoPush start");
                // The callback's mid is logged when a callback exists and an empty string
                // otherwise. The null callback is still passed on to the updater unchanged.
                trace.infoWithId("[Push] Recv msgInfo " + notice.messageId + " cid=" + notice.conversationId
                        , ackCallback != null ? ackCallback.getMid() : "");
                mMessageInfoUpdater.get().updateMessageInfo(ackCallback, notice);
            } finally {
                // This runs even when the updater throws, so the trace is always closed. If
                // createTrace itself threw, endTrace is passed null.
                TraceLogger.endTrace(trace);
            }
        }
    }
}
