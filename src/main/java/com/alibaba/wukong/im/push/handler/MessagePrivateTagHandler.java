/*
 * Receives pushes of kind "msgTag" and decodes each payload as a MessageTagNoticeModel. Each
 * non-null notice is traced and forwarded, along with its ack callback, to the lazily obtained
 * MessagePrivateTagUpdater.
 */
package com.alibaba.wukong.im.push.handler;

import android.util.Log;

import com.alibaba.wukong.idl.im.models.MessageTagNoticeModel;
import com.alibaba.wukong.im.TraceLogger;
import com.alibaba.wukong.im.TraceWrapper;
import com.laiwang.idl.client.push.ReceiverMessageHandler;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MessagePrivateTagHandler extends ReceiverMessageHandler<MessageTagNoticeModel> {

    @Inject
    protected Lazy<MessagePrivateTagUpdater> mMessagePrivateTagUpdater;

    protected MessagePrivateTagHandler() {
        super("msgTag", MessageTagNoticeModel.class);
    }

    @Override
    public void onReceived(MessageTagNoticeModel msgNet, AckCallback ackCallback) {
        handleTagNotice(msgNet, ackCallback);
    }

    public void handleTagNotice(MessageTagNoticeModel notice, AckCallback ackCallback) {
        Log.v("MsgPriTagHandler", "receive MessageTagNoticeModel");
        // A null notice returns without any ack, so the callback is neither acknowledged nor
        // failed.
        if (null != notice) {
            TraceWrapper trace = null;
            try {
                trace = TraceLogger.createTrace("[TAG] MsgPriTag start");
                // The log line records conversation id, message id and member tag. The mid falls
                // back to an empty string when there is no callback, and the null callback is
                // still forwarded.
                trace.infoWithId("[Push] MsgPriTag  cid=" + notice.conversationId + " mid=" + notice.messageId
                        + " tag=" + notice.memberTag, ackCallback != null ? ackCallback.getMid() : "");
                mMessagePrivateTagUpdater.get().updatePrivateTag(ackCallback, notice);
            } finally {
                // The trace is closed whether or not the updater throws. If createTrace failed,
                // endTrace receives null.
                TraceLogger.endTrace(trace);
            }
        }
    }
}
