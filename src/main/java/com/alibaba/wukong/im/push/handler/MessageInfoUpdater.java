/*
 * Applies a message-info push to a cached message. It first looks the message up by conversation
 * id and message id. It then starts an RpcTask on the context's executor whose execute step either
 * fails the ack, when the message is not cached, or writes the notice's extension into the message
 * cache and acks success. When the cached message has no conversation, execute also fetches one.
 * postProcess then merges a successful non-null result into the conversation cache, attaches a
 * conversation to the message and posts an update event.
 */
package com.alibaba.wukong.im.push.handler;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.idl.im.models.MessageNoticeModel;
import com.alibaba.wukong.im.AckHelper;
import com.alibaba.wukong.im.ConversationImpl;
import com.alibaba.wukong.im.ImContext;
import com.alibaba.wukong.im.MessageConverter;
import com.alibaba.wukong.im.MessageImpl;
import com.alibaba.wukong.im.RpcTask;
import com.alibaba.wukong.im.TraceLogger;
import com.alibaba.wukong.im.TraceWrapper;
import com.alibaba.wukong.im.base.IMService;
import com.laiwang.idl.client.push.ReceiverMessageHandler;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MessageInfoUpdater {


    @Inject
    protected ImContext mIMContext;


    public void updateMessageInfo(final ReceiverMessageHandler.AckCallback ackCallback,
                                  final MessageNoticeModel notice) {
        if (null != notice) {
            TraceWrapper trace = null;
            try {
                trace = TraceLogger.createTrace("[TAG] MsgInfoPush start");
                trace.info("[Push] Recv msgInfo " + notice.messageId + " cid=" + notice.conversationId);

                // The lookup happens on the calling thread before the task starts, and its result
                // is captured as final for both overridden methods. A message cached after this
                // point is not seen by the task.
                final MessageImpl message = IMService.getInstance().getMessageCache().getMessage(notice.conversationId, notice.messageId);
                RpcTask<Void, ConversationImpl> task = new RpcTask<Void, ConversationImpl>(null, true, mIMContext.getExecutor()) {
                    @Override
                    public void execute(Void param, Callback<ConversationImpl> listener) {
                        if(message == null) {
                            AckHelper.acknowledgeFailure(ackCallback, "msg null");
                        }else {
                            // The extension is stored before any ack is sent, so a success ack
                            // always follows the cache update.
                            IMService.getInstance().getMessageCache().updateExtension(notice.conversationId, message, notice.extension);
                            if (message.conversation() == null) {
                                IMService.getInstance().getConversationRpc().fetchConversation(notice.conversationId, listener);
                            }
                            // acknowledgeSuccess is called right after fetchConversation returns.
                            // The ack therefore does not depend on the conversation result later
                            // delivered to listener.
                            AckHelper.acknowledgeSuccess(ackCallback);
                        }
                    }

                    @Override
                    public RpcTask<Void, ConversationImpl>.RpcResult postProcess(RpcTask<Void, ConversationImpl>.RpcResult rpcResult) {
                        if (rpcResult.success) {
                            if (rpcResult.result != null) {
                                // The merge status decides which object the message gets. A status
                                // of 2 attaches the fetched conversation itself; any other value
                                // attaches whatever the cache now holds for notice.conversationId.
                                int status = IMService.getInstance().getConversationCache().mergeConversation(rpcResult.result);
                                if (status == 2) {
                                    MessageConverter.setConversation(message, rpcResult.result);
                                } else {
                                    MessageConverter.setConversation(message, IMService.getInstance().getConversationCache().getConversation(notice.conversationId));
                                }
                                // An update is posted only when the RPC succeeded with a non-null
                                // conversation. A failed or empty result leaves the message
                                // untouched and posts nothing, and rpcResult is returned unchanged
                                // in every case.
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
