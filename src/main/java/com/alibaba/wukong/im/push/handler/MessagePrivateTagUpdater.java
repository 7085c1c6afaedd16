/*
 * Applies a private-tag push to a cached message. It looks the message up by conversation id and
 * message id, then starts an RpcTask on the context's executor. If the message is missing, the
 * task fails the ack. Otherwise it stores the member tag and the member extension in the message
 * cache and acks success. If the message has no conversation, the task also fetches one, and
 * postProcess merges a successful non-null result into the conversation cache, attaches a
 * conversation to the message and posts an update event.
 */
package com.alibaba.wukong.im.push.handler;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.idl.im.models.MessageTagNoticeModel;
import com.alibaba.wukong.im.AckHelper;
import com.alibaba.wukong.im.ConversationImpl;
import com.alibaba.wukong.im.ImContext;
import com.alibaba.wukong.im.MessageConverter;
import com.alibaba.wukong.im.MessageImpl;
import com.alibaba.wukong.im.RpcTask;
import com.alibaba.wukong.im.TraceLogger;
import com.alibaba.wukong.im.TraceWrapper;
import com.alibaba.wukong.im.base.IMService;
import com.alibaba.wukong.im.utils.Utils;
import com.laiwang.idl.client.push.ReceiverMessageHandler;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MessagePrivateTagUpdater {


    @Inject
    protected ImContext mIMContext;


    public void updatePrivateTag(final ReceiverMessageHandler.AckCallback ackCallback,
                                 final MessageTagNoticeModel notice) {
        if (null != notice) {
            TraceWrapper trace = null;
            try {
                trace = TraceLogger.createTrace("[TAG] MsgPri start");
                trace.info("[Push] Recv msg pri " + notice.messageId + " cid=" + notice.conversationId);

                // The lookup runs synchronously before task.start(), and its result is captured as
                // final for both overridden methods. A message that reaches the cache later is not
                // picked up.
                final MessageImpl message = IMService.getInstance().getMessageCache().getMessage(notice.conversationId, notice.messageId);
                RpcTask<Void, ConversationImpl> task = new RpcTask<Void, ConversationImpl>(null, true, mIMContext.getExecutor()) {
                    @Override
                    public void execute(Void param, Callback<ConversationImpl> listener) {
                        if(message == null) {
                            AckHelper.acknowledgeFailure(ackCallback, "msg null");
                        }else {
                            // The tag is converted with Utils.longValue before it is stored. The
                            // tag is written first, then the member extension, and both happen
                            // before the success ack.
                            IMService.getInstance().getMessageCache().updatePrivateTag(notice.conversationId, message, Utils.longValue(notice.memberTag));
                            IMService.getInstance().getMessageCache().updateMemberExtension(notice.conversationId, message, notice.memberExtension);
                            if (message.conversation() == null) {
                                IMService.getInstance().getConversationRpc().fetchConversation(notice.conversationId, listener);
                            }
                            // The ack follows fetchConversation immediately, so it does not wait
                            // for the conversation result delivered to listener.
                            AckHelper.acknowledgeSuccess(ackCallback);
                        }
                    }

                    @Override
                    public RpcTask<Void, ConversationImpl>.RpcResult postProcess(RpcTask<Void, ConversationImpl>.RpcResult rpcResult) {
                        if (rpcResult.success) {
                            if (rpcResult.result != null) {
                                // The returned status picks the object to attach. A status of 2
                                // attaches the fetched conversation; any other value attaches the
                                // cache's current entry for notice.conversationId.
                                int status = IMService.getInstance().getConversationCache().mergeConversation(rpcResult.result);
                                if (status == 2) {
                                    MessageConverter.setConversation(message, rpcResult.result);
                                } else {
                                    MessageConverter.setConversation(message, IMService.getInstance().getConversationCache().getConversation(notice.conversationId));
                                }
                                // Nothing is posted when the RPC failed or returned null.
                                // rpcResult is passed back unchanged in all cases.
                                IMService.getInstance().getMessageEventPoster().postUpdated(message);
                            }
                        }
                        return rpcResult;
                    }
                };
                task.start();
            } finally {
                TraceLogger.endTrace(trace);
            }
        }
    }
}
