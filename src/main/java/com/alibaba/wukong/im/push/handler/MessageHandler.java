/*
 * Turns each pushed BaseMessageModel into a stored message and announces it. On the receiving
 * thread, handleMessage wraps the model in a MessageModel with an unread receiver status, adds a
 * sender status sized from the member count when the conversation is cached, and converts it using
 * the current uid. An RpcTask on the ImContext executor then refreshes stale sender info, stores
 * the message, and either updates the conversation's latest message or fetches a conversation it
 * does not know. postProcess merges the fetched conversation, attaches it to the message, resets
 * unread counts on the user's own messages and posts the added event.
 */
package com.alibaba.wukong.im.push.handler;

import android.util.Log;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.idl.im.models.BaseMessageModel;
import com.alibaba.wukong.idl.im.models.MessageModel;
import com.alibaba.wukong.idl.im.models.OpenIdExModel;
import com.alibaba.wukong.idl.im.models.ReceiverMessageStatusModel;
import com.alibaba.wukong.idl.im.models.SenderMessageStatusModel;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.AckHelper;
import com.alibaba.wukong.im.ConversationImpl;
import com.alibaba.wukong.im.ImContext;
import com.alibaba.wukong.im.MessageConverter;
import com.alibaba.wukong.im.MessageImpl;
import com.alibaba.wukong.im.RpcTask;
import com.alibaba.wukong.im.TraceLogger;
import com.alibaba.wukong.im.TraceWrapper;
import com.alibaba.wukong.im.base.IMService;
import com.alibaba.wukong.im.user.UserConverter;
import com.alibaba.wukong.im.utils.Utils;
import com.laiwang.idl.client.push.ReceiverMessageHandler;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * 消息内容推送消息处理器.
 */
@Singleton
public class MessageHandler extends ReceiverMessageHandler {
    /**
     * Supplies the current uid and the executor.
     */
    @Inject
    protected ImContext mIMContext;
    /**
     * Lazy, so the converter is built only once a message carries openIdEx.
     */
    @Inject
    protected Lazy<UserConverter> mUserConverter;

    @Override
    public void onReceived(Object message, AckCallback ack) {
        handleMessage((BaseMessageModel) message, ack);
    }

    protected MessageHandler() {
        // Gives the superclass the "msg" key and the model class that onReceived casts each
        // message to.
        super("msg", BaseMessageModel.class);
    }

    /**
     * 处理接收到的消息.
     */
    public void handleMessage(final BaseMessageModel model, final ReceiverMessageHandler.AckCallback ack) {
        Log.v("MessageHandler", "receive BaseMessageModel");
        if (model == null) {
            // A null model returns without an ack.
            return;
        }

        TraceWrapper trace = null;
        try {
            trace = TraceLogger.createTrace("[TAG] MsgPush start");
            trace.infoWithId("[Push] Recv msg " + model.messageId + " cid=" + model.conversationId,
                    ack != null ? ack.getMid() : "");

            MessageModel messageModel = new MessageModel();
            messageModel.baseMessage = model;
            messageModel.receiverMessageStatus = new ReceiverMessageStatusModel();
            // Every pushed message starts as UNREAD.
            messageModel.receiverMessageStatus.readStatus = Message.ReadStatus.UNREAD.typeValue();
            ConversationImpl conversationLocal = IMService.getInstance().
                    getConversationCache().getConversation(model.conversationId);
            if (null != conversationLocal) {
                messageModel.senderMessageStatus = new SenderMessageStatusModel();
                // For example, a cached conversation with 5 members gives unReadCount 4 and
                // totalCount 5; when the conversation is not cached, senderMessageStatus stays
                // unset.
                messageModel.senderMessageStatus.unReadCount = conversationLocal.totalMembers() - 1;
                messageModel.senderMessageStatus.totalCount = conversationLocal.totalMembers();
            }

            // conversationLocal may be null; the task below checks message.conversation() to
            // decide whether to fetch.
            final MessageImpl message = MessageConverter.toInternalMessage(messageModel,
                    mIMContext.getUid(), conversationLocal);

            // openIdModel may be null
            final OpenIdExModel openIdModel = model.openIdEx;

            // The message is built before the task starts, so execute and postProcess work on this
            // same MessageImpl instance.
            new RpcTask<Void, ConversationImpl>(null, true, mIMContext.getExecutor()) {

                @Override
                public void execute(Void result, Callback<ConversationImpl> rpcHandler) {
                    TraceWrapper trace = null;
                    try {
                        trace = TraceLogger.createTrace("[TAG] MsgPush exe");

                        // Update user info.
                        if (openIdModel != null) {
                            MessageHandler.this.mUserConverter.get().updateUserIfStale(
                                    Utils.longValue(openIdModel.openId),
                                    Utils.longValue(openIdModel.tag));
                        }

                        /** Store it */
                        if (IMService.getInstance().getMessageCache().putMessage(model.conversationId, message)) {
                            trace.info("[Push] Save msg suc");
                            // A new conversation;
                            if (message.conversation() == null) {
                                trace.error("[Push] Conv null");
                                IMService.getInstance().getConversationRpc().fetchConversation(model.conversationId, rpcHandler);
                            } else { // An existing conversation;
                                IMService.getInstance().
                                        getConversationCache().updateLatestMessage(model.conversationId, message);
                            }
                        } else {
                            // A failed store skips both the fetch and the latest-message update,
                            // yet the push is still acknowledged below.
                            trace.error("[Push] Save msg err");
                        }
                    } finally {
                        TraceLogger.endTrace(trace);
                    }

                    // Sits after the finally block, so an exception inside the try skips the
                    // acknowledgement.
                    AckHelper.acknowledgeSuccess(ack);
                }

                @Override
                public RpcTask<Void, ConversationImpl>.RpcResult postProcess(RpcTask<Void, ConversationImpl>.RpcResult rpcResult) {
                    /**
                     * Merges the fetched conversation, attaches it to the message and posts the message.
                     */
                    TraceWrapper trace = null;
                    try {
                        trace = TraceLogger.createTrace("[TAG] MsgPush after");
                        // Needs both success and a non-null result; otherwise postProcess neither
                        // re-attaches nor posts the message.
                        if (rpcResult.success && rpcResult.result != null) {
                            int mergeRet = IMService.getInstance().
                                    getConversationCache().mergeConversation(rpcResult.result);

                            trace.info("[Push] Rpc get conv suc");
                            // Update message's conversation, which may be null.
                            if (mergeRet == 2) {
                                // When the merge returns 2, the fetched object itself is attached;
                                // for any other value, the cache is read again for the
                                // conversation's current entry.
                                MessageConverter.setConversation(message, rpcResult.result);
                            } else {
                                MessageConverter.setConversation(
                                        message,
                                        IMService.getInstance().getConversationCache().getConversation(model.conversationId));
                            }

                            // For a message the current user sent, unread is reset to the member
                            // count minus one, so 6 members give 5 unread out of 6.
                            if (message.senderId() == MessageHandler.this.mIMContext.getUid()) {
                                trace.info("[Push] Self reset unread count");
                                IMService.getInstance().
                                        getMessageCache().updateUnreadCount(rpcResult.result.conversationId(),
                                        message, rpcResult.result.totalMembers() - 1,
                                        rpcResult.result.totalMembers());
                            }

                            /** notify change */
                            IMService.getInstance().getMessageEventPoster().postAdded(message);
                        }
                    } finally {
                        TraceLogger.endTrace(trace);
                    }

                    // The result is passed back unchanged whether or not the merge ran.
                    return rpcResult;
                }
            }.start();
        } finally {
            TraceLogger.endTrace(trace);
        }
    }
}
