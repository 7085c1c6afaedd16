/*
 * Wraps the message-related remote calls of the IM client: sending, forwarding, read marking,
 * listing, fetching, tagging, extending and deleting messages. Each public method first checks its
 * arguments, and on bad input reports ERR_CODE_PARAMS to a non-null callback without making any
 * request. Otherwise it builds a handler (BaseImRequest or SyncRequestHandler) whose convert turns
 * the server model into SDK objects, usually logs a trace under the handler's id, and passes the
 * handler to a service taken from ServiceFactory or SyncEngine. The injected ImContext supplies
 * the nickname and uid, and the lazily resolved UserConverter handles member lists and user
 * refresh.
 */
package com.alibaba.wukong.im.message;

import android.text.TextUtils;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.WKConstants.ErrorCode;
import com.alibaba.wukong.idl.im.client.IDLMessageService;
import com.alibaba.wukong.idl.im.client.IDLMessageStatusService;
import com.alibaba.wukong.idl.im.client.IDLSendService;
import com.alibaba.wukong.idl.im.models.MemberMessageStatusModel;
import com.alibaba.wukong.idl.im.models.MessageModel;
import com.alibaba.wukong.idl.im.models.SendResultModel;
import com.alibaba.wukong.idl.im.models.UnReadMemberModel;
import com.alibaba.wukong.im.BaseImRequest;
import com.alibaba.wukong.im.ConversationImpl;
import com.alibaba.wukong.im.ImContext;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageConverter;
import com.alibaba.wukong.im.MessageImpl;
import com.alibaba.wukong.im.MessageReceiver;
import com.alibaba.wukong.im.RequestHelper;
import com.alibaba.wukong.im.TimeoutFilter;
import com.alibaba.wukong.im.TraceLogger;
import com.alibaba.wukong.im.base.IMService;
import com.alibaba.wukong.im.user.UserConverter;
import com.alibaba.wukong.im.utils.Utils;
import com.alibaba.wukong.sync.SyncEngine;
import com.alibaba.wukong.sync.SyncRequestHandler;
import com.laiwang.idl.client.ServiceFactory;
import com.laiwang.idl.service.ResultError;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MessageRpc {
    @Inject
    protected ImContext mIMContext;

    @Inject
    protected Lazy<UserConverter> mUserConverter;

    @SuppressWarnings("unchecked")
    public void sendMessage(final MessageImpl message, final Callback<MessageImpl> callback) {
        if (message == null) {
            if (callback != null) {
                callback.onException(ErrorCode.ERR_CODE_PARAMS,
                        ErrorCode.ERR_DESC_PARAMS + " message is null");
            }
        } else {
            BaseImRequest<SendResultModel, MessageImpl> handler = new BaseImRequest<SendResultModel, MessageImpl>(
                    callback) {

                @Override
                public MessageImpl convert(SendResultModel resultModel) {
                    if (resultModel == null) {
                        return null;
                    }
                    // The server-assigned id and creation time overwrite the local values, and the
                    // creation time also becomes the last-modify time.
                    message.mMid = Utils.longValue(resultModel.messageId);
                    message.mCreatedAt = Utils.longValue(resultModel.createdAt);
                    message.mLastModify = message.mCreatedAt;
                    // The status becomes SENT only here, after the server has replied.
                    message.mMessageStatus = Message.MessageStatus.SENT;
                    // Read counts are optional in the reply; when model is absent, the message
                    // keeps whatever counts it already had.
                    if (resultModel.model != null) {
                        message.mUnreadCount = Utils.intValue(resultModel.model.unReadCount);
                        message.mTotalCount = Utils.intValue(resultModel.model.totalCount);
                    }

                    return message;
                }
            };

            TraceLogger.logTrace(handler.getMid(), "[TAG] MsgRpc send", "[Rpc] sendMsg");
            // This request gets a 120000 ms (two-minute) TimeoutFilter before it is sent; none of
            // the other calls in this class add one.
            handler.addBeforeFiler(new TimeoutFilter(120000L));
            IDLSendService service = ServiceFactory.get(IDLSendService.class);
            // The wire form carries the nickname that ImContext holds at the moment of sending.
            service.send(MessageConverter.toSendMessage(message, mIMContext.getNickname()), handler);
        }
    }

    /**
     * Goes through SyncEngine with the given extras rather than ServiceFactory; success and a
     * failure SyncEngine gives up on are forwarded here.
     */
    public void updateToRead(Map<String, String> extras, List<Long> mids,
            final Callback<Void> callback) {
        // A null or empty id list fails fast, and SyncEngine is never reached.
        if (mids == null || mids.isEmpty()) {
            if (callback != null) {
                callback.onException(ErrorCode.ERR_CODE_PARAMS,
                        ErrorCode.ERR_DESC_PARAMS + " messageIds is null or empty");
            }
        } else {
            SyncRequestHandler<Void> handler = new SyncRequestHandler<Void>(extras) {
                @Override
                public void onSuccess(Void data) {
                    if (callback != null) {
                        callback.onSuccess(data);
                    }
                }

                @Override
                public void caught(ResultError error, Throwable t) {
                    // The base class handling runs before the caller is told about the failure.
                    super.caught(error, t);
                    if (callback != null) {
                        // When error is null, the code is null and the reason falls back to
                        // String.valueOf(t), which gives "null" if t is also null.
                        callback.onException(error == null ? null : error.code,
                                error == null ? String.valueOf(t) : error.reason);
                    }
                }
            };

            IDLMessageStatusService service = SyncEngine.get(IDLMessageStatusService.class);
            service.updateToRead(mids, handler);
        }
    }

    /**
     * listUnreadMembers_result 返回UnReadMemberModel List sdk转换成MessageReceiver
     */
    @SuppressWarnings("unchecked")
    public void listUnreadMembers(final long mid, final Callback<List<MessageReceiver>> callback) {
        // Zero and negative ids are both rejected as invalid.
        if (mid <= 0) {
            if (callback != null) {
                callback.onException(ErrorCode.ERR_CODE_PARAMS,
                        ErrorCode.ERR_DESC_PARAMS + " invalid messageId");
            }
        } else {
            BaseImRequest<List<UnReadMemberModel>, List<MessageReceiver>> handler = new BaseImRequest<List<UnReadMemberModel>, List<MessageReceiver>>(
                    callback) {
                // convert returns null because onSuccess is overridden below and never uses a
                // converted value.
                @Override
                public List<MessageReceiver> convert(List<UnReadMemberModel> data) {
                    // need not convert
                    return null;
                }

                @Override
                public void onSuccess(List<UnReadMemberModel> rpcDo) {
                    // UserConverter turns the raw models into MessageReceiver objects and
                    // completes the caller's callback itself, so the callback is answered there
                    // and not by this handler.
                    mUserConverter.get().getUnreadMembers(rpcDo, callback);
                }
            };
            TraceLogger.logTrace(handler.getMid(), "[TAG] MsgRpc unreadMembers",
                    "[Rpc] unreadMembers");
            IDLMessageService service = ServiceFactory.get(IDLMessageService.class);
            service.listUnreadMembers(mid, handler);
        }
    }

    /**
     * refer 为起始消息，取其创建时间作为查询起点
     */
    public void listMessages2(final String cid, MessageImpl refer, boolean forward, int count,
            final Callback<List<MessageImpl>> callback) {
        if (TextUtils.isEmpty(cid)) {
            if (callback != null) {
                callback.onException(ErrorCode.ERR_CODE_PARAMS,
                        ErrorCode.ERR_DESC_PARAMS + " conversationId is empty");
            }
        } else {
            BaseImRequest<List<MessageModel>, List<MessageImpl>> handler = new BaseImRequest<List<MessageModel>, List<MessageImpl>>(
                    callback, 5000L) {
                public List<MessageImpl> convert(List<MessageModel> data) {
                    List<MessageImpl> messages = new ArrayList<MessageImpl>();

                    // A null reply gives an empty list, not null.
                    if (data != null) {
                        // The conversation is looked up once per page and shared by every message
                        // converted from it.
                        ConversationImpl conversation = IMService.getInstance().getConversationCache()
                                .getConversation(cid);
                        for (MessageModel model : data) {
                            // Null entries are skipped, so the result can be shorter than the
                            // server's list.
                            if (model == null) {
                                continue;
                            }
                            MessageImpl message = MessageConverter.toInternalMessage(model,
                                    mIMContext.getUid(), conversation);
                            messages.add(message);
                        }
                    }

                    return messages;
                };
            };
            // With no refer, createdAt is 0. A forward query keeps 0, while a backward query is
            // moved to Long.MAX_VALUE by the check below.
            long createdAt = refer == null ? 0 : refer.mCreatedAt;
            if (!forward && createdAt <= 0) { // 向前拉取且没有起点时，从最新的消息开始
                createdAt = Long.MAX_VALUE;
            }
            TraceLogger.logTrace(handler.getMid(), "[TAG] MsgRpc listMsgs", "[Rpc] listMsgs");
            IDLMessageService service = ServiceFactory.get(IDLMessageService.class);
            service.listMessages(cid, forward, createdAt, count, handler);
        }
    }

    @SuppressWarnings("unchecked")
    public void forwardMessage(final MessageImpl message, final String toConversationId,
            final Callback<MessageImpl> callback) {
        if (message == null) {
            if (callback != null) {
                callback.onException(ErrorCode.ERR_CODE_PARAMS,
                        ErrorCode.ERR_DESC_PARAMS + " forward message is null");
            }
        } else if (TextUtils.isEmpty(toConversationId)) {
            if (callback != null) {
                callback.onException(ErrorCode.ERR_CODE_PARAMS,
                        ErrorCode.ERR_DESC_PARAMS + " toConversationId is empty");
            }
        } else {
            // The id is created before the request, so the same value is sent in the forward
            // request and becomes mLocalId of the returned copy, which ties the two together.
            final String uuid = RequestHelper.generateId();

            BaseImRequest<SendResultModel, MessageImpl> handler = new BaseImRequest<SendResultModel, MessageImpl>(
                    callback) {
                @Override
                public MessageImpl convert(SendResultModel resultModel) {
                    if (resultModel == null) {
                        return null;
                    }

                    // The reply carries only ids, times and counts, so the forwarded message is
                    // built locally as a copy of the source message and then re-pointed at the
                    // target conversation, with the current user as sender.
                    MessageImpl fwdMessage = MessageImpl.newInstance();

                    MessageConverter.copyMessage(message, fwdMessage, false);

                    fwdMessage.mConversation = IMService.getInstance().getConversationCache()
                            .getConversation(toConversationId);
                    fwdMessage.mLocalId = uuid;
                    fwdMessage.mSenderId = mIMContext.getUid();
                    fwdMessage.mMid = Utils.longValue(resultModel.messageId);
                    fwdMessage.mCreatedAt = Utils.longValue(resultModel.createdAt);
                    fwdMessage.mLastModify = fwdMessage.mCreatedAt;
                    fwdMessage.mMessageStatus = Message.MessageStatus.SENT;
                    fwdMessage.mIsRead = true;
                    if (resultModel.model != null) {
                        fwdMessage.mUnreadCount = Utils.intValue(resultModel.model.unReadCount);
                        fwdMessage.mTotalCount = Utils.intValue(resultModel.model.totalCount);
                    }

                    // doAfter is called only after every field above has been filled in.
                    fwdMessage.doAfter();

                    return fwdMessage;
                }
            };

            TraceLogger.logTrace(handler.getMid(), "[TAG] MsgRpc forward", "[Rpc] fwdMsg");
            IDLSendService service = ServiceFactory.get(IDLSendService.class);
            // The forward request refers to the source by its server id mMid and template id
            // rather than sending its content again.
            service.forward(MessageConverter.toForwardMessage(uuid, message.mMid,
                    toConversationId, mIMContext.getNickname(), message.mTemplateId), handler);
        }
    }

    @SuppressWarnings("unchecked")
    public void updatePrivateTag(final long messageId, long tag, List<Long> openIds,
            final Callback<Void> callback) {
        // messageId is checked first, so when both arguments are bad only "invalid messageId" is
        // reported.
        if (messageId <= 0) {
            if (callback != null) {
                callback.onException(ErrorCode.ERR_CODE_PARAMS,
                        ErrorCode.ERR_DESC_PARAMS + " invalid messageId");
            }
        } else if (openIds == null || openIds.isEmpty()) {
            if (callback != null) {
                callback.onException(ErrorCode.ERR_CODE_PARAMS,
                        ErrorCode.ERR_DESC_PARAMS + " openIds is null or empty");
            }
        } else {
            // The server returns no payload, so convert just passes the Void through.
            BaseImRequest<Void, Void> handler = new BaseImRequest<Void, Void>(callback) {
                @Override
                public Void convert(Void rpcDo) {
                    return rpcDo;
                }
            };
            TraceLogger.logTrace(handler.getMid(), "[TAG] MsgRpc updatePriTag",
                    "[Rpc] updateMsgPriTag");
            IDLMessageService service = ServiceFactory.get(IDLMessageService.class);
            // Note the argument order: openIds comes first, then messageId and tag.
            service.updateMemberTag(openIds, messageId, tag, handler);
        }
    }

    @SuppressWarnings("unchecked")
    public void getMessage(long messageId, final String cid, final Callback<MessageImpl> callback) {
        if (messageId <= 0) {
            if (callback != null) {
                callback.onException(ErrorCode.ERR_CODE_PARAMS,
                        ErrorCode.ERR_DESC_PARAMS + " invalid messageId");
            }
        } else {
            BaseImRequest<MessageModel, MessageImpl> handler = new BaseImRequest<MessageModel, MessageImpl>(
                    callback) {
                @Override
                public MessageImpl convert(MessageModel data) {
                    if (data != null) {
                        // When the reply names the sender's openIdEx, its openId and tag go to
                        // updateUserIfStale before the message is converted.
                        if (data.baseMessage != null && data.baseMessage.openIdEx != null) {
                            mUserConverter.get().updateUserIfStale(
                                    Utils.longValue(data.baseMessage.openIdEx.openId),
                                    Utils.longValue(data.baseMessage.openIdEx.tag));
                        }
                    }
                    // Conversion still runs when data is null; the conversation is looked up from
                    // the cache by cid.
                    ConversationImpl conv = IMService.getInstance().getConversationCache().getConversation(cid);
                    return MessageConverter.toInternalMessage(data, mIMContext.getUid(), conv);
                }
            };
            TraceLogger.logTrace(handler.getMid(), "[TAG] MsgRpc getMsg", "[Rpc] getMsg");
            IDLMessageService service = ServiceFactory.get(IDLMessageService.class);
            service.getMessageById(messageId, handler);
        }
    }

    /**
     * Unlike the other calls, this one logs no trace, and ext is passed on without any check.
     */
    public void updateExtension(long messageId, Map<String, String> ext, Callback<Void> callback) {
        if (messageId <= 0) {
            if (callback != null) {
                callback.onException(ErrorCode.ERR_CODE_PARAMS,
                        ErrorCode.ERR_DESC_PARAMS + " invalid messageId");
            }
        } else {
            BaseImRequest<Void, Void> handler = new BaseImRequest<Void, Void>(callback) {
                @Override
                public Void convert(Void rpcDo) {
                    return rpcDo;
                }
            };
            IDLMessageService service = ServiceFactory.get(IDLMessageService.class);
            service.updateExtension(messageId, ext, handler);
        }
    }

    @SuppressWarnings("unchecked")
    public void listMessageReceivers(List<Long> openIds, final long messageId,
            final Callback<List<MessageReceiver>> callback) {
        // Only messageId is checked; openIds is passed through as given, including when it is
        // null.
        if (messageId <= 0) {
            if (callback != null) {
                callback.onException(ErrorCode.ERR_CODE_PARAMS,
                        ErrorCode.ERR_DESC_PARAMS + " invalid messageId");
            }
        } else {
            BaseImRequest<List<MemberMessageStatusModel>, List<MessageReceiver>> handler = new BaseImRequest<List<MemberMessageStatusModel>, List<MessageReceiver>>(
                    callback) {
                @Override
                public List<MessageReceiver> convert(List<MemberMessageStatusModel> data) {
                    // need not convert
                    return null;
                }

                @Override
                public void onSuccess(List<MemberMessageStatusModel> rpcDo) {
                    // Same pattern as listUnreadMembers: UserConverter completes the caller's
                    // callback with the converted receivers.
                    mUserConverter.get().getMessageReceivers(rpcDo, callback);
                }
            };
            TraceLogger.logTrace(handler.getMid(), "[TAG] MsgRpc listReceiver",
                    "[Rpc] listMsgReceiver");
            IDLMessageService service = ServiceFactory.get(IDLMessageService.class);
            service.listMemberStatusByMessageId(openIds, messageId, handler);
        }
    }

    @SuppressWarnings("unchecked")
    public void removeMessages(List<Long> mids, Callback<Void> callback) {
        if (mids == null || mids.isEmpty()) {
            if (callback != null) {
                callback.onException(ErrorCode.ERR_CODE_PARAMS,
                        ErrorCode.ERR_DESC_PARAMS + " messageIds is null or empty");
            }
        } else {
            BaseImRequest<Void, Void> handler = new BaseImRequest<Void, Void>(callback) {
                @Override
                public Void convert(Void rpcDo) {
                    return rpcDo;
                }
            };
            TraceLogger.logTrace(handler.getMid(), "[TAG] MsgRpc delMsgs", "[Rpc] DelMsgs");
            IDLMessageService service = ServiceFactory.get(IDLMessageService.class);
            // This only deletes on the server; MessageServiceImpl.removeMessages updates the local
            // caches after it succeeds.
            service.removes(mids, handler);
        }
    }
}
