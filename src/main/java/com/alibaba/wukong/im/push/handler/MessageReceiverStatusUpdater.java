/*
 * Groups the read receipts from a push by conversation and marks those messages read in the shared
 * message cache. The work runs on the IM context's executor, not on the caller's thread.
 * updateReceiverStatus wraps the job in a trace, and the job acknowledges the push only after
 * every conversation has been marked.
 */
package com.alibaba.wukong.im.push.handler;

import com.alibaba.wukong.idl.im.models.ReceiverMessageStatusModel;
import com.alibaba.wukong.im.AckHelper;
import com.alibaba.wukong.im.ImContext;
import com.alibaba.wukong.im.TraceLogger;
import com.alibaba.wukong.im.TraceWrapper;
import com.alibaba.wukong.im.base.IMService;
import com.laiwang.idl.client.push.ReceiverMessageHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Marks as read the messages the current user read on another device.
 */
@Singleton
public class MessageReceiverStatusUpdater {
    @Inject
    protected ImContext mIMContext;

    /**
     * The messages are marked per conversation; the ack follows only when needAck is set.
     */
    public void updateReceiverStatus(final ReceiverMessageHandler.AckCallback ack,
            final List<ReceiverMessageStatusModel> readStatusList, final boolean needAck) {
        TraceWrapper trace = null;
        try {
            trace = TraceLogger.createTrace("[TAG] MsgReceSts update");
            // The finally below ends the trace as soon as the job is queued, before the job runs.
            mIMContext.getExecutor().execute(trace.wrapRunnable(new Runnable() {
                @Override
                public void run() {
                    // Example: receipts (c1,5), (c2,7), (c1,9) give c1 → [5, 9] and c2 → [7], so
                    // markAsRead is called twice. A null list marks nothing but still reaches the
                    // ack step.
                    Map<String, List<Long>> midsByCid = new HashMap<String, List<Long>>();
                    if (readStatusList != null) {
                        for (ReceiverMessageStatusModel model : readStatusList) {
                            // Null receipts and receipts without a message id are skipped. A null
                            // conversation id still forms its own group, because HashMap accepts a
                            // null key.
                            if (model == null || model.messageId == null) {
                                continue;
                            }
                            List<Long> mids = midsByCid.get(model.conversationId);
                            if (mids == null) {
                                mids = new ArrayList<Long>();
                                midsByCid.put(model.conversationId, mids);
                            }
                            mids.add(model.messageId);
                        }
                    }
                    for (Map.Entry<String, List<Long>> entry : midsByCid.entrySet()) {
                        IMService.getInstance().getMessageCache().markAsRead(entry.getKey(), entry.getValue());
                    }
                    // With needAck false the push is never acknowledged here.
                    if (needAck) {
                        AckHelper.acknowledgeSuccess(ack);
                    }
                }
            }));
        } finally {
            TraceLogger.endTrace(trace);
        }
    }
}
