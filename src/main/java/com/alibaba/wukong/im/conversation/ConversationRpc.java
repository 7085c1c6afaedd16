/*
 * Wraps each IDLConversationService call in a BaseImRequest. The request's convert turns the reply
 * model into the SDK's own types. A trace keyed by the request's mid is logged, and the request is
 * handed to the service proxy. fromModel and fromModels do the shared model-to-ConversationImpl
 * conversion for the fetch and list calls; they, and the send-message conversion, read the uid and
 * nickname from the injected ImContext, so injection must be complete before any call.
 * createConversation, listNewest, hides and updateStatus send without a local argument check.
 */
package com.alibaba.wukong.im.conversation;

import android.text.TextUtils;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.WKConstants.ErrorCode;
import com.alibaba.wukong.idl.im.client.IDLConversationService;
import com.alibaba.wukong.idl.im.models.CodeModel;
import com.alibaba.wukong.idl.im.models.ConversationCardModel;
import com.alibaba.wukong.idl.im.models.ConversationModel;
import com.alibaba.wukong.idl.im.models.CreateConversationModel;
import com.alibaba.wukong.idl.im.models.MemberRoleModel;
import com.alibaba.wukong.im.BaseImRequest;
import com.alibaba.wukong.im.CodeInfo;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.ConversationCard;
import com.alibaba.wukong.im.ConversationCardImpl;
import com.alibaba.wukong.im.ConversationImpl;
import com.alibaba.wukong.im.ImContext;
import com.alibaba.wukong.im.Member;
import com.alibaba.wukong.im.MessageConverter;
import com.alibaba.wukong.im.MessageImpl;
import com.alibaba.wukong.im.TraceLogger;
import com.alibaba.wukong.im.VerifyCodeInfo;
import com.alibaba.wukong.im.user.UserConverter;
import com.alibaba.wukong.im.utils.Utils;
import com.laiwang.idl.client.ServiceFactory;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One request per IDLConversationService method. Results reach the callback on the thread the
 * reply arrives on; a conversation id that is empty is refused with 101002 before any request.
 */
@Singleton
public class ConversationRpc {
    /**
     * Supplies the current uid, used to build conversations and cards, and the nickname put on
     * outgoing notify messages.
     */
    @Inject
    protected ImContext mIMContext;

    /**
     * Only listMembers uses this, so the converter is resolved when the first member list arrives.
     */
    @Inject
    protected Lazy<UserConverter> mUserConverter;

    /**
     * The proxy is looked up from ServiceFactory on every call rather than kept in a field.
     */
    private static IDLConversationService service() {
        return ServiceFactory.get(IDLConversationService.class);
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty, but a blank " " passes. A null callback
     * still yields false, so callers must return on false rather than rely on the callback having
     * been told.
     */
    private static boolean checkCid(String cid, Callback<?> callback) {
        if (TextUtils.isEmpty(cid)) {
            if (callback != null) {
                callback.onException(ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_DESC_PARAMS + " conversationId is empty");
            }
            return false;
        }
        return true;
    }

    /**
     * Shared handler for calls whose reply carries no data: convert passes the Void through, and
     * name only labels the two trace lines.
     */
    private static BaseImRequest<Void, Void> voidRequest(Callback<Void> callback, String name) {
        BaseImRequest<Void, Void> handler = new BaseImRequest<Void, Void>(callback) {
            @Override
            public Void convert(Void rpcDo) {
                return rpcDo;
            }
        };
        // The trace is written when the handler is built, so it precedes the request that uses the
        // handler's mid.
        TraceLogger.logTrace(handler.getMid(), "[TAG] ConvRpc " + name, "[Rpc] " + name);
        return handler;
    }

    /**
     * The conversation with its latest message; it is last modified when that message was sent,
     * or when the conversation was created.
     */
    private ConversationImpl fromModel(ConversationModel model) {
        if (model == null) {
            return null;
        }
        // fromBaseModel may yield null; the null check below then makes fromModel return null, and
        // fromModels drops that entry.
        ConversationImpl conversation = ConversationImpl.fromBaseModel(model.baseConversation, mIMContext.getUid());
        if (conversation != null) {
            conversation.mUnreadCount = Utils.intValue(model.unreadCount);
            if (model.lastMessage != null) {
                conversation.mLatestMessage = MessageConverter.toInternalMessage(model.lastMessage,
                        mIMContext.getUid(), conversation);
            }
            // Example: a latest message created at 500 in a conversation created at 100 gives
            // mLastModify 500; with no last message it is 100.
            conversation.mLastModify = conversation.mLatestMessage != null
                    ? conversation.mLatestMessage.mCreatedAt : conversation.mCreatedAt;
        }
        return conversation;
    }

    /**
     * Never returns null: a null list gives an empty list, and entries that convert to null are
     * skipped, so the result can be shorter than the input. ConversationServiceImpl calls
     * isEmpty() on this result and relies on that.
     */
    private List<ConversationImpl> fromModels(List<ConversationModel> models) {
        List<ConversationImpl> conversations = new ArrayList<ConversationImpl>();
        if (models != null) {
            for (ConversationModel model : models) {
                ConversationImpl conversation = fromModel(model);
                if (conversation != null) {
                    conversations.add(conversation);
                }
            }
        }
        return conversations;
    }

    /**
     * The callback receives the new conversation's id.
     */
    @SuppressWarnings("unchecked")
    public void createConversation(String title, String icon, MessageImpl message, int type, long tag,
            Map<String, String> extension, List<Long> openIds, Callback<String> callback) {
        // The reply is the new conversation id itself, so convert returns it unchanged.
        BaseImRequest<String, String> handler = new BaseImRequest<String, String>(callback) {
            @Override
            public String convert(String cid) {
                return cid;
            }
        };
        CreateConversationModel model = new CreateConversationModel();
        model.openIds = openIds;
        model.title = title;
        model.icon = icon;
        model.extension = extension;
        model.tag = tag;
        model.type = type;
        TraceLogger.logTrace(handler.getMid(), "[TAG] ConvRpc create", "[Rpc] createConv");
        // The message is converted with the current user's nickname as sender name; no argument is
        // checked here before sending.
        service().create(model, MessageConverter.toSendMessage(message, mIMContext.getNickname()), handler);
    }

    @SuppressWarnings("unchecked")
    public void fetchConversation(String cid, Callback<ConversationImpl> callback) {
        if (!checkCid(cid, callback)) {
            return;
        }
        BaseImRequest<ConversationModel, ConversationImpl> handler = new BaseImRequest<ConversationModel, ConversationImpl>(
                callback) {
            @Override
            public ConversationImpl convert(ConversationModel model) {
                return fromModel(model);
            }
        };
        TraceLogger.logTrace(handler.getMid(), "[TAG] ConvRpc getConv", "[Rpc] getConv");
        service().getById(cid, handler);
    }

    @SuppressWarnings("unchecked")
    public void listConversations(List<String> cids, Callback<List<ConversationImpl>> callback) {
        // An empty id list is refused locally with the params error, the same way checkCid refuses
        // an empty id.
        if (cids == null || cids.isEmpty()) {
            if (callback != null) {
                callback.onException(ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_DESC_PARAMS + " conversationIds is null or empty");
            }
            return;
        }
        BaseImRequest<List<ConversationModel>, List<ConversationImpl>> handler = new BaseImRequest<List<ConversationModel>, List<ConversationImpl>>(
                callback) {
            @Override
            public List<ConversationImpl> convert(List<ConversationModel> models) {
                return fromModels(models);
            }
        };
        TraceLogger.logTrace(handler.getMid(), "[TAG] ConvRpc getConvs", "[Rpc] getConvs");
        service().getByIds(cids, handler);
    }

    /**
     * The count most recently modified conversations of the current user.
     */
    @SuppressWarnings("unchecked")
    public void listNewest(int count, Callback<List<ConversationImpl>> callback) {
        BaseImRequest<List<ConversationModel>, List<ConversationImpl>> handler = new BaseImRequest<List<ConversationModel>, List<ConversationImpl>>(
                callback) {
            @Override
            public List<ConversationImpl> convert(List<ConversationModel> models) {
                return fromModels(models);
            }
        };
        TraceLogger.logTrace(handler.getMid(), "[TAG] ConvRpc listNewest", "[Rpc] listNewest");
        // count goes to the server unchecked; ConversationServiceImpl passes pos + limit here.
        service().listNewest(count, handler);
    }

    public void updateTitle(String cid, String title, MessageImpl message, Callback<Void> callback) {
        if (checkCid(cid, callback)) {
            // The title change is sent together with a notify message built from the caller's
            // message and the current nickname.
            service().updateTitle(cid, title, MessageConverter.toSendMessage(message, mIMContext.getNickname()),
                    voidRequest(callback, "updateTitle"));
        }
    }

    public void updateIcon(String cid, String icon, MessageImpl message, Callback<Void> callback) {
        if (checkCid(cid, callback)) {
            service().updateIcon(cid, icon, MessageConverter.toSendMessage(message, mIMContext.getNickname()),
                    voidRequest(callback, "updateIcon"));
        }
    }

    public void updateTag(String cid, long tag, Callback<Void> callback) {
        if (checkCid(cid, callback)) {
            service().updateTag(cid, tag, voidRequest(callback, "updateTag"));
        }
    }

    public void updateExtension(String cid, Map<String, String> extension, Callback<Void> callback) {
        if (checkCid(cid, callback)) {
            service().updateExtension(cid, extension, voidRequest(callback, "updateExt"));
        }
    }

    /**
     * The callback receives the new sort value (0 when taken off top).
     */
    @SuppressWarnings("unchecked")
    public void setTop(String cid, boolean top, Callback<Long> callback) {
        if (!checkCid(cid, callback)) {
            return;
        }
        BaseImRequest<Long, Long> handler = new BaseImRequest<Long, Long>(callback) {
            @Override
            public Long convert(Long sort) {
                return sort;
            }
        };
        TraceLogger.logTrace(handler.getMid(), "[TAG] ConvRpc setTop", "[Rpc] setTop");
        service().setTop(cid, top, handler);
    }

    /**
     * Sent as notificationOff: 0 when notifications are on, 1 when off.
     */
    public void updateNotification(String cid, boolean on, Callback<Void> callback) {
        if (checkCid(cid, callback)) {
            // The server field is inverted relative to the parameter, so on=true sends 0.
            service().updateNotificationOff(cid, on ? 0 : 1, voidRequest(callback, "updateNotify"));
        }
    }

    public void hide(String cid, Callback<Void> callback) {
        if (checkCid(cid, callback)) {
            service().hide(cid, voidRequest(callback, "hide"));
        }
    }

    public void hides(List<String> cids, Callback<Void> callback) {
        // The ids go out as given, without the per-id emptiness check the single-id hide uses.
        service().hides(cids, voidRequest(callback, "hides"));
    }

    public void hideAndClear(String cid, Callback<Void> callback) {
        if (checkCid(cid, callback)) {
            service().hideAndClear(cid, voidRequest(callback, "hideAndClear"));
        }
    }

    /**
     * Without a message the quit is silent.
     */
    public void quit(String cid, MessageImpl message, Callback<Void> callback) {
        if (checkCid(cid, callback)) {
            // The second argument is true exactly when no message was given, which is what makes
            // the quit silent.
            service().quit(cid, message == null, MessageConverter.toSendMessage(message, mIMContext.getNickname()),
                    voidRequest(callback, "quit"));
        }
    }

    public void updateStatus(List<String> cids, Conversation.ConversationStatus status, Callback<Void> callback) {
        // typeValue() is called on status before sending, so status must not be null.
        service().updateStatus(cids, status.typeValue(), voidRequest(callback, "updateStatus"));
    }

    /**
     * The callback receives the ids the server added.
     */
    @SuppressWarnings("unchecked")
    public void addMembers(String cid, List<Long> openIds, MessageImpl message, Callback<List<Long>> callback) {
        if (!checkCid(cid, callback)) {
            return;
        }
        BaseImRequest<List<Long>, List<Long>> handler = new BaseImRequest<List<Long>, List<Long>>(callback) {
            @Override
            public List<Long> convert(List<Long> ids) {
                return ids;
            }
        };
        TraceLogger.logTrace(handler.getMid(), "[TAG] ConvRpc addMembers", "[Rpc] addMembers");
        service().addMembers(cid, openIds, MessageConverter.toSendMessage(message, mIMContext.getNickname()), handler);
    }

    /**
     * The callback receives the ids the server removed; without a message the removal is silent.
     */
    @SuppressWarnings("unchecked")
    public void removeMembers(String cid, List<Long> openIds, MessageImpl message, Callback<List<Long>> callback) {
        if (!checkCid(cid, callback)) {
            return;
        }
        BaseImRequest<List<Long>, List<Long>> handler = new BaseImRequest<List<Long>, List<Long>>(callback) {
            @Override
            public List<Long> convert(List<Long> ids) {
                return ids;
            }
        };
        TraceLogger.logTrace(handler.getMid(), "[TAG] ConvRpc rmMembers", "[Rpc] rmMembers");
        // As in quit, the silent flag is true exactly when message is null.
        service().removeMembers(cid, openIds, message == null,
                MessageConverter.toSendMessage(message, mIMContext.getNickname()), handler);
    }

    /**
     * The member models are resolved to users by UserConverter, which answers the callback.
     */
    @SuppressWarnings("unchecked")
    public void listMembers(String cid, int offset, int count, final Callback<List<Member>> callback) {
        if (!checkCid(cid, callback)) {
            return;
        }
        // callback is final because this anonymous handler captures it and answers it directly
        // from onSuccess.
        BaseImRequest<List<MemberRoleModel>, List<Member>> handler = new BaseImRequest<List<MemberRoleModel>, List<Member>>(
                callback) {
            @Override
            public List<Member> convert(List<MemberRoleModel> data) {
                // This convert is not used for results: onSuccess below is overridden without
                // calling super, so the raw models go straight to UserConverter.
                return null;
            }

            @Override
            public void onSuccess(List<MemberRoleModel> models) {
                // The first get() on the Lazy resolves the UserConverter; getMembers then owns
                // answering the caller's callback, including on its own failures.
                mUserConverter.get().getMembers(models, callback);
            }
        };
        TraceLogger.logTrace(handler.getMid(), "[TAG] ConvRpc listMembers", "[Rpc] listMembers");
        service().listMembers(cid, offset, count, handler);
    }

    @SuppressWarnings("unchecked")
    public void getCode(String cid, Callback<CodeInfo> callback) {
        if (!checkCid(cid, callback)) {
            return;
        }
        BaseImRequest<CodeModel, CodeInfo> handler = new BaseImRequest<CodeModel, CodeInfo>(callback) {
            @Override
            public CodeInfo convert(CodeModel model) {
                // A null reply model gives a null CodeInfo; otherwise the code is copied and the
                // boxed expires is converted through Utils.longValue.
                if (model == null) {
                    return null;
                }
                VerifyCodeInfo info = new VerifyCodeInfo();
                info.code = model.code;
                info.expires = Utils.longValue(model.expires);
                return info;
            }
        };
        TraceLogger.logTrace(handler.getMid(), "[TAG] ConvRpc getCode", "[Rpc] getCode");
        service().getCode(cid, handler);
    }

    @SuppressWarnings("unchecked")
    public void verifyCode(String code, Callback<ConversationCard> callback) {
        // The code gets the same emptiness check that checkCid applies to ids, with its own error
        // text.
        if (TextUtils.isEmpty(code)) {
            if (callback != null) {
                callback.onException(ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_DESC_PARAMS + " code is empty");
            }
            return;
        }
        BaseImRequest<ConversationCardModel, ConversationCard> handler = new BaseImRequest<ConversationCardModel, ConversationCard>(
                callback) {
            @Override
            public ConversationCard convert(ConversationCardModel model) {
                // The card is built relative to the current uid, as conversations are in
                // fromModel.
                return ConversationCardImpl.fromModel(model, mIMContext.getUid());
            }
        };
        TraceLogger.logTrace(handler.getMid(), "[TAG] ConvRpc verifyCode", "[Rpc] verifyCode");
        service().verifyCode(code, handler);
    }
}
