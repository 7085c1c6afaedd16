/*
 * Applies a pushed ConversationNotificationModel to the locally cached conversation.
 * updateConversationInfo ignores a null model and otherwise starts an RpcTask on the ImContext
 * executor. The task's execute step reads the cached conversation and takes one branch: fetch it
 * from the server when it is missing, mark it kicked out, quit it and clear its messages, or
 * restore NORMAL status and overwrite its title, icon, member count, tag and extension.
 * postProcess merges the conversation from a successful RpcResult into the cache, and the push is
 * acknowledged at the end of execute.
 */
package com.alibaba.wukong.im.push.handler;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.idl.im.models.ConversationNotificationModel;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.AckHelper;
import com.alibaba.wukong.im.ConversationImpl;
import com.alibaba.wukong.im.ImContext;
import com.alibaba.wukong.im.RpcTask;
import com.alibaba.wukong.im.TraceLogger;
import com.alibaba.wukong.im.TraceWrapper;
import com.alibaba.wukong.im.base.IMService;
import com.alibaba.wukong.im.utils.Utils;
import com.laiwang.idl.client.push.ReceiverMessageHandler;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * 会话 Info 修改器.
 */
@Singleton
public class ConversationInfoUpdater {
    /**
     * Set by the Dagger adapter; its executor runs each update task.
     */
    @Inject
    protected ImContext mIMContext;

    /**
     * 更新会话信息.
     */
    public void updateConversationInfo(final ReceiverMessageHandler.AckCallback ack, final ConversationNotificationModel model) {
        // A null model returns before any task starts, so it is never acknowledged.
        if (model == null) {
            return;
        }

        TraceWrapper trace = null;
        try {
            trace = TraceLogger.createTrace("[TAG] ConvInfo start");
            trace.info("[Push] Recv conv info cid=" + model.conversationId);

            // The update runs inside the task, so this method returns as soon as start is called.
            new RpcTask<Void, ConversationImpl>(null, true, mIMContext.getExecutor()) {

                @Override
                public void execute(Void result, Callback<ConversationImpl> rpcHandler) {
                    TraceWrapper trace = null;
                    try {
                        trace = TraceLogger.createTrace("[TAG] ConvInfo exe");
                        final String cid = model.conversationId;
                        final boolean isKicked = Utils.booleanValue(model.isKicked);
                        final boolean isQuit = Utils.booleanValue(model.isQuit);
                        final ConversationImpl co = IMService.getInstance().getConversationCache().getConversation(cid);

                        // A missing conversation is fetched only for an ordinary change; a kick or
                        // quit for a conversation that is not cached is only logged.
                        if (co == null) {
                            trace.error("[Push] Conv null");
                            if (!isKicked && !isQuit) {
                                IMService.getInstance().getConversationRpc().fetchConversation(cid, rpcHandler);
                            }
                        } else if (isKicked) {
                            /** 被踢出 */
                            trace.info("[Push] kick out");
                            // Kick is tested before quit, so a model with isKicked true and isQuit
                            // true only sets KICKOUT and keeps the messages.
                            IMService.getInstance().getConversationCache().updateStatus(model.conversationId,
                                    Conversation.ConversationStatus.KICKOUT);
                        } else if (isQuit) {
                            /** 退出 */
                            trace.info("[Push] is quit");
                            // Messages are cleared only when quitConversation returns true.
                            if (IMService.getInstance().getConversationCache().quitConversation(model.conversationId)) {
                                IMService.getInstance().
                                        getMessageCache().clearMessages(model.conversationId);
                            }
                        } else {
                            trace.info("[Push] Conv change");
                            Conversation.ConversationStatus oldStatus = co.status();
                            // A conversation in KICKOUT, or in any status other than NORMAL, goes
                            // back to NORMAL when an ordinary change arrives.
                            if (oldStatus != Conversation.ConversationStatus.NORMAL) {
                                IMService.getInstance().
                                        getConversationCache().updateStatus(model.conversationId, Conversation.ConversationStatus.NORMAL);
                            }

                            int newTotalMembers = Utils.intValue(model.memberCount);
                            long newTag = Utils.longValue(model.tag);

                            // Each of these fields is written whether or not it differs from the
                            // cached value.
                            IMService.getInstance().
                                    getConversationCache().updateTitle(cid, model.title);

                            IMService.getInstance().
                                    getConversationCache().updateIcon(cid, model.icon);

                            IMService.getInstance().
                                    getConversationCache().updateTotalMembers(cid, newTotalMembers);

                            IMService.getInstance().
                                    getConversationCache().updateTag(cid, newTag);

                            IMService.getInstance().
                                    getConversationCache().updateExtension(cid, model.extension);
                        }

                    } finally {
                        TraceLogger.endTrace(trace);
                    }
                    // Sits after the finally block in every branch, so an exception thrown inside
                    // the try skips the acknowledgement.
                    AckHelper.acknowledgeSuccess(ack);
                }

                @Override
                public RpcTask<Void, ConversationImpl>.RpcResult postProcess(RpcTask<Void, ConversationImpl>.RpcResult rpcResult) {
                    // Only a successful result is merged; a failed one is passed back unchanged.
                    if (rpcResult.success) {
                        IMService.getInstance().getConversationCache().mergeConversation(rpcResult.result);
                    }
                    return rpcResult;
                }

            }.start();
        } finally {
            TraceLogger.endTrace(trace);
        }
    }

}
