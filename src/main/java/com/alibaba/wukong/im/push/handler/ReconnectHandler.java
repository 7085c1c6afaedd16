/*
 * Handles the reconnect push, which bundles state missed while offline. handleReconnect starts an
 * RpcTask on the context executor, and its execute step groups incoming messages by conversation.
 * Messages whose conversation is cached are stored and posted, after which last messages and users
 * are updated and the push is acknowledged. Messages for unknown conversations are stored and
 * their conversations requested over RPC, then read receipts, conversation info, tags, private
 * settings and notices go to the lazily injected updaters. postProcess caches the fetched
 * conversations and posts their pending messages, so pendingMessages is the state that execute
 * fills and postProcess reads.
 */
package com.alibaba.wukong.im.push.handler;

import android.util.Log;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.idl.im.models.ConversationNotificationModel;
import com.alibaba.wukong.idl.im.models.ConversationPrivateModel;
import com.alibaba.wukong.idl.im.models.DeliveryMessageStatusModel;
import com.alibaba.wukong.idl.im.models.MessageModel;
import com.alibaba.wukong.idl.im.models.MessageNoticeModel;
import com.alibaba.wukong.idl.im.models.MessageTagNoticeModel;
import com.alibaba.wukong.idl.im.models.OpenIdExModel;
import com.alibaba.wukong.idl.im.models.ReconnectMessageModel;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageListener;
import com.alibaba.wukong.im.base.IMService;
import com.alibaba.wukong.im.ConversationImpl;
import com.alibaba.wukong.im.ImContext;
import com.alibaba.wukong.im.MessageConverter;
import com.alibaba.wukong.im.MessageImpl;
import com.alibaba.wukong.im.AckHelper;
import com.alibaba.wukong.im.TraceWrapper;
import com.alibaba.wukong.im.TraceLogger;
import com.alibaba.wukong.im.RpcTask;
import com.alibaba.wukong.im.user.UserConverter;
import com.laiwang.idl.client.push.ReceiverMessageHandler;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance per object graph; the injected fields are null until the adapter fills them after
 * construction.
 */
@Singleton
public class ReconnectHandler extends ReceiverMessageHandler {

    @Inject
    protected ImContext mIMContext;

    @Inject
    protected Lazy<UserConverter> mUserConverter;

    @Inject
    protected Lazy<ConversationInfoUpdater> mConversationInfoUpdater;

    @Inject
    protected Lazy<MessagePrivateTagUpdater> mMessagePrivateTagUpdater;

    @Inject
    protected Lazy<MessageSenderStatusUpdater> mMessageSenderStatusUpdater;

    @Inject
    protected Lazy<ConversationPrivateUpdater> mConversationPrivateUpdater;

    @Inject
    protected Lazy<MessageInfoUpdater> mMessageInfoUpdater;

    /**
     * onReceived casts every payload to ReconnectMessageModel, so the class passed here must stay
     * in step with that cast.
     */
    protected ReconnectHandler() {
        super("reconn", ReconnectMessageModel.class);
    }

    @Override
    public void onReceived(Object object, AckCallback callback) {
        // A payload of another type throws ClassCastException here; a null payload passes the cast
        // and is dropped in handleReconnect.
        handleReconnect((ReconnectMessageModel) object, callback);
    }

    public void handleReconnect(final ReconnectMessageModel message, final AckCallback ack) {
        Log.v("ReconnectHandler", "receive ReconnectMessageModel");
        // A null message returns without acknowledging the push.
        if (message == null) {
            return;
        }
        TraceWrapper trace = null;
        try {
            // This outer trace covers only building and starting the task; the work runs later on
            // the executor under its own traces.
            trace = TraceLogger.createTrace("[TAG] Reconnect start");
            // The result type is the conversation list that the RPC hands to postProcess; execute
            // takes no parameter.
            new RpcTask<Void, List<ConversationImpl>>(null, true, mIMContext.getExecutor()) {
                // messages whose conversation is not cached yet, keyed by conversation id
                final Map<String, List<MessageImpl>> pendingMessages = new HashMap<String, List<MessageImpl>>();
                @Override
                public void execute(Void param, Callback<List<ConversationImpl>> rpcHandler) {
                    TraceWrapper trace = null;
                    try {
                        trace = TraceLogger.createTrace("[TAG] Reconnect exe");
                        // ack may be null, in which case an empty id is logged, and AckHelper is
                        // still called with null later.
                        trace.infoWithId("[Push] Recv recon", ack == null ? "" : ack.getMid());

                        if (message.messageList != null && !message.messageList.isEmpty()) {
                            Map<String, List<MessageImpl>> messageListMap = new HashMap<String, List<MessageImpl>>();
                            Map<String, MessageImpl> lastmessageList = new HashMap<String, MessageImpl>();
                            Map<Long, OpenIdExModel> openIdExMap = new HashMap<Long, OpenIdExModel>();

                            trace.info("[Push] Recv msgs sz=" + message.messageList.size());

                            for (MessageModel model : message.messageList) {
                                ConversationImpl conversation;
                                String cid = model.baseMessage.conversationId;
                                conversation = IMService.getInstance().getConversationCache().getConversation(cid);
                                // The conversation may be null here; a message that fails to
                                // convert is skipped entirely, including its openIdEx.
                                MessageImpl msg = MessageConverter.toInternalMessage(model,
                                        mIMContext.getUid(), conversation);
                                if (msg != null) {
                                    if (conversation == null) {
                                        List<MessageImpl> convMsgList = pendingMessages.get(cid);
                                        if (convMsgList == null) {
                                            convMsgList = new ArrayList<MessageImpl>();
                                            pendingMessages.put(cid, convMsgList);
                                        }
                                        convMsgList.add(msg);
                                    } else {
                                        List<MessageImpl> convMsgList = messageListMap.get(cid);
                                        if (convMsgList == null) {
                                            convMsgList = new ArrayList<MessageImpl>();
                                            messageListMap.put(cid, convMsgList);
                                        }
                                        convMsgList.add(msg);
                                        MessageImpl lastMessage = lastmessageList.get(cid);
                                        // Keeps the newest message per conversation: for createdAt
                                        // 100, 300, 200 the 300 one stays; on a tie the earlier
                                        // one is kept.
                                        if (lastMessage == null || msg.createdAt() > lastMessage.createdAt()) {
                                            lastmessageList.put(cid, msg);
                                        }
                                    }

                                    OpenIdExModel openIdModel = model.baseMessage.openIdEx;
                                    if (openIdModel != null) {
                                        // When several messages carry the same openId, the last
                                        // one seen overwrites the earlier entries.
                                        openIdExMap.put(openIdModel.openId, openIdModel);
                                    }
                                }
                            }

                            // Only conversations already cached are handled here, and only the
                            // messages that addMessages returns are posted; a null return means
                            // nothing is posted for that conversation.
                            for (Map.Entry<String, List<MessageImpl>> msgList : messageListMap.entrySet()) {
                                String cid = msgList.getKey();
                                ArrayList<MessageImpl> addList =
                                        IMService.getInstance().getMessageCache().addMessages(cid, msgList.getValue());
                                if (addList != null) {
                                    trace.info("[Push] Save msgs succ cid=" + cid + " sz=" + addList.size());
                                    IMService.getInstance().getMessageEventPoster().postMessages(
                                            new ArrayList<Message>(addList),
                                            MessageListener.DataType.RECONNECT
                                    );
                                } else {
                                    trace.error("[Push] Save msgs err or exist cid=" + cid);
                                }
                            }
                            // Runs even if some addMessages calls failed, using the newest message
                            // per conversation regardless of whether it was saved.
                            IMService.getInstance().getConversationCache().updateLastMessages(lastmessageList);
                            mUserConverter.get().updateUsers(openIdExMap.values());
                        }

                        // Reached even when the push has no messages; if anything above throws,
                        // the finally block only ends the trace and no acknowledgement is sent.
                        AckHelper.acknowledgeSuccess(ack);
                        trace.info("[Push] Ack succ ");

                        // Non-empty only when some converted message's conversation was missing
                        // from the cache.
                        if (pendingMessages.size() > 0) {
                            trace.error("[Push] Conv not exist, sz=" + pendingMessages.size());

                            // The loop below only replaces values for existing keys, which is not
                            // a structural change, so iterating this keySet view stays valid.
                            Set<String> cidSet = pendingMessages.keySet();
                            for (String cid : cidSet) {
                                // Pending messages are stored before their conversation exists, so
                                // they are kept even if the fetch below fails. Only those the store
                                // took are posted, after the fetch succeeds.
                                pendingMessages.put(cid, IMService.getInstance().getMessageCache()
                                        .addMessages(cid, pendingMessages.get(cid)));
                            }

                            // fetch the missing conversations; the result is handled in postProcess
                            List<String> cids = new ArrayList<String>(cidSet);
                            if(!cids.isEmpty()) {
                                IMService.getInstance().getConversationRpc().listConversations(cids, rpcHandler);
                            }
                        }

                        // Each of the following loops runs on its own list whenever that list is
                        // non-empty, independent of whether any messages arrived; null is passed
                        // as the first argument throughout.
                        if (message.readList != null && !message.readList.isEmpty()) {
                            for (DeliveryMessageStatusModel msgStatusModel : message.readList) {
                                mMessageSenderStatusUpdater.get().updateSenderStatus(null, msgStatusModel);
                            }
                        }

                        if (message.conversationList != null && !message.conversationList.isEmpty()) {
                            for (ConversationNotificationModel conversationModel : message.conversationList) {
                                mConversationInfoUpdater.get().updateConversationInfo(null, conversationModel);
                            }
                        }

                        if (message.messageTagList != null && !message.messageTagList.isEmpty()) {
                            for (MessageTagNoticeModel tagModel : message.messageTagList) {
                                mMessagePrivateTagUpdater.get().updatePrivateTag(null, tagModel);
                            }
                        }

                        if (message.conversationPrivateList != null && !message.conversationPrivateList.isEmpty()) {
                            for (ConversationPrivateModel convPrivateModel : message.conversationPrivateList) {
                                mConversationPrivateUpdater.get().updateConversationPrivate(null, convPrivateModel);
                            }
                        }

                        if (message.msgNoticeList != null && !message.msgNoticeList.isEmpty()) {
                            for (MessageNoticeModel msgNoticeModel : message.msgNoticeList) {
                                mMessageInfoUpdater.get().updateMessageInfo(null, msgNoticeModel);
                            }
                        }
                    } finally {
                        TraceLogger.endTrace(trace);
                    }
                }

                @Override
                public RpcTask<Void, List<ConversationImpl>>.RpcResult postProcess(
                        RpcTask<Void, List<ConversationImpl>>.RpcResult rpcResult) {
                    TraceWrapper trace = null;
                    try {
                        trace = TraceLogger.createTrace("[TAG] Reconnect after");
                        // On failure or a null result nothing is posted; the pending messages were
                        // already stored by execute.
                        if (rpcResult.success && rpcResult.result != null) {
                            trace.info("[Push] Rpc get conv suc");

                            ArrayList<Conversation> addList =
                                    IMService.getInstance().getConversationCache().addConversations(rpcResult.result);
                            // Only the conversations that addConversations returns get their
                            // pending messages posted.
                            if (addList != null && !addList.isEmpty()) {
                                for (Conversation co : addList) {
                                    // The list is null when addMessages returned null for that
                                    // conversation during execute.
                                    List<MessageImpl> list = pendingMessages.get(co.conversationId());
                                    if (list != null && !list.isEmpty()) {
                                        for (MessageImpl msg : list) {
                                            // These messages were converted with a null
                                            // conversation, so the fetched one is attached before
                                            // posting.
                                            MessageConverter.setConversation(msg, (ConversationImpl)co);
                                        }

                                        ArrayList<Message> messages = new ArrayList<Message>(list);
                                        IMService.getInstance().getMessageEventPoster().postMessages(
                                                messages,
                                                MessageListener.DataType.RECONNECT
                                        );
                                    }
                                }
                            }
                        }
                    } finally {
                        TraceLogger.endTrace(trace);
                    }
                    // The result is passed on unchanged.
                    return rpcResult;
                }
            }.start();
        } finally {
            // Ends the outer trace right after start, without waiting for the task.
            TraceLogger.endTrace(trace);
        }
    }
}
