/*
 * Stores the server's unread and total counts for a message the current user sent. The work runs
 * on the IM context's executor. The job looks the message up in the message cache, updates it if
 * it is found, and then always acknowledges the push.
 */
package com.alibaba.wukong.im.push.handler;

import com.alibaba.wukong.idl.im.models.DeliveryMessageStatusModel;
import com.alibaba.wukong.im.AckHelper;
import com.alibaba.wukong.im.ImContext;
import com.alibaba.wukong.im.MessageImpl;
import com.alibaba.wukong.im.TraceLogger;
import com.alibaba.wukong.im.TraceWrapper;
import com.alibaba.wukong.im.base.IMService;
import com.alibaba.wukong.im.utils.Utils;
import com.laiwang.idl.client.push.ReceiverMessageHandler;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Applies the unread and total counts of a message the current user sent.
 */
@Singleton
public class MessageSenderStatusUpdater {
    @Inject
    protected ImContext mIMContext;

    /**
     * A null model returns at once without an ack. A message not stored here has nothing to update
     * and is acknowledged as well.
     */
    public void updateSenderStatus(final ReceiverMessageHandler.AckCallback ack, final DeliveryMessageStatusModel model) {
        if (model == null) {
            return;
        }
        TraceWrapper trace = null;
        try {
            trace = TraceLogger.createTrace("[TAG] MsgSendSts update");
            // The finally ends the trace once the job is queued, not when it finishes.
            mIMContext.getExecutor().execute(trace.wrapRunnable(new Runnable() {
                @Override
                public void run() {
                    String cid = model.conversationId;
                    // A null messageId is looked up as 0.
                    MessageImpl message = IMService.getInstance().getMessageCache()
                            .getMessage(cid, Utils.longValue(model.messageId));
                    // A message missing from the cache is skipped, but the ack below still goes
                    // out.
                    if (message != null) {
                        // Null counts become 0. Example: unReadCount null and totalCount 5 store 0
                        // unread of 5.
                        IMService.getInstance().getMessageCache().updateUnreadCount(cid, message,
                                Utils.intValue(model.unReadCount), Utils.intValue(model.totalCount));
                    }
                    AckHelper.acknowledgeSuccess(ack);
                }
            }));
        } finally {
            TraceLogger.endTrace(trace);
        }
    }
}
