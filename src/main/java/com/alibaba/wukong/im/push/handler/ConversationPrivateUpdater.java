/*
 * Applies a pushed ConversationPrivateModel, which carries sort order, a hide flag and a
 * notification switch, to the cached conversation. updateConversationPrivate ignores a null model
 * and otherwise starts an RpcTask on the ImContext executor. Its execute step either fetches a
 * conversation that is missing from the cache or writes only the values that need changing.
 * postProcess merges the conversation from a successful RpcResult into the cache, and the push is
 * acknowledged at the end of execute.
 */
package com.alibaba.wukong.im.push.handler;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.idl.im.models.ConversationPrivateModel;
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
 * 会话专属信息更新器.
 */
@Singleton
public class ConversationPrivateUpdater {
    /**
     * Set by Dagger; supplies the executor for the task.
     */
    @Inject
    protected ImContext mIMContext;

    /**
     * 更新会话私有信息.
     */
    public void updateConversationPrivate(final ReceiverMessageHandler.AckCallback ack, final ConversationPrivateModel model) {
        // For a null model no task runs and no ack is sent.
        if (model == null) {
            return;
        }

        TraceWrapper trace = null;
        try {
            trace = TraceLogger.createTrace("[TAG] ConvPri start");
            trace.info("[Push] Recv conv pri cid=" + model.conversationId);

            new RpcTask<Void, ConversationImpl>(null, true, mIMContext.getExecutor()) {

                @Override
                public void execute(Void result, Callback<ConversationImpl> rpcHandler) {
                    final String cid = model.conversationId;
                    final ConversationImpl co = IMService.getInstance().getConversationCache().getConversation(cid);
                    // When the conversation is not cached, this push's sort, hide and notification
                    // values are not applied; the conversation fetched and merged in postProcess
                    // is used instead.
                    if (co == null) {
                        IMService.getInstance().getConversationRpc().fetchConversation(cid, rpcHandler);
                    } else {
                        long newSort = Utils.longValue(model.sort);
                        // Only a notificationOff of 1 turns notifications off: 1 gives false,
                        // while 0 or 2 give true.
                        boolean newNotificationEnabled = (Utils.intValue(model.notificationOff) != 1);

                        // set sort
                        if (newSort != co.getTop()) {
                            // Written only when the value differs, so a sort of 5 against a cached
                            // top of 5 writes nothing.
                            IMService.getInstance().
                                    getConversationCache().updateTop(cid, newSort);
                        }

                        // clear the messages of a hidden conversation
                        if (model.hide != null && model.hide &&
                                co.status() == Conversation.ConversationStatus.NORMAL &&
                                IMService.getInstance().getConversationCache().hideConversations(cid)) {
                            // Hiding applies only to a NORMAL conversation when hide is true.
                            // Messages are cleared only when hideConversations returns true.
                            IMService.getInstance().
                                    getMessageCache().clearMessages(cid);
                        }

                        // set notification switch
                        if (model.notificationOff != null && newNotificationEnabled != co.isNotificationEnabled()) {
                            // A null notificationOff leaves the switch as it is. The null check
                            // must stay ahead of any use of newNotificationEnabled.
                            IMService.getInstance().
                                    getConversationCache().updateNotificationEnabled(cid, newNotificationEnabled);
                        }
                    }

                    // Reached in both branches; execute has no try block, so any exception before
                    // this line skips the ack.
                    AckHelper.acknowledgeSuccess(ack);
                }

                @Override
                public RpcTask<Void, ConversationImpl>.RpcResult postProcess(RpcTask<Void, ConversationImpl>.RpcResult rpcResult) {
                    if (rpcResult.success) {
                        // A failed result leaves the cache untouched.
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
