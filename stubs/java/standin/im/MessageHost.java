// Part of the stand-in IM server (standin.im.ImServer): conversations' messages, sending, read state.
package standin.im;

import com.alibaba.wukong.idl.im.client.IDLMessageService;
import com.alibaba.wukong.idl.im.client.IDLMessageStatusService;
import com.alibaba.wukong.idl.im.client.IDLSendService;
import com.alibaba.wukong.idl.im.models.BaseMessageModel;
import com.alibaba.wukong.idl.im.models.ConversationNotificationModel;
import com.alibaba.wukong.idl.im.models.ConversationPrivateModel;
import com.alibaba.wukong.idl.im.models.DeliveryMessageStatusModel;
import com.alibaba.wukong.idl.im.models.ForwardMessageModel;
import com.alibaba.wukong.idl.im.models.MemberMessageStatusModel;
import com.alibaba.wukong.idl.im.models.MessageModel;
import com.alibaba.wukong.idl.im.models.MessageNoticeModel;
import com.alibaba.wukong.idl.im.models.MessageReadStatusListModel;
import com.alibaba.wukong.idl.im.models.MessageTagNoticeModel;
import com.alibaba.wukong.idl.im.models.OpenIdExModel;
import com.alibaba.wukong.idl.im.models.ReceiverMessageStatusModel;
import com.alibaba.wukong.idl.im.models.ReconnectMessageModel;
import com.alibaba.wukong.idl.im.models.SendMessageModel;
import com.alibaba.wukong.idl.im.models.SendResultModel;
import com.alibaba.wukong.idl.im.models.SenderMessageStatusModel;
import com.alibaba.wukong.idl.im.models.UnReadMemberModel;
import com.laiwang.idl.client.RequestHandler;
import com.laiwang.idl.service.ResultError;
import com.laiwang.pack.common.MarshalCodec;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps every conversation (members with their private settings, messages with receivers, readers,
 * private tags and who removed them) and answers the message calls from it. Each change is pushed
 * to the members concerned, except to the connection the call came from; a member who is offline
 * gets the missed pushes (of messages, the latest 20; older ones stay for history) in one "reconn"
 * when it is back.
 */
public final class MessageHost implements IDLSendService, IDLMessageService, IDLMessageStatusService {
    static final int QUIT = 1;
    static final int KICKOUT = 2;
    static final int HIDE = 4;
    private static final int CATCH_UP = 20;

    static final class Seat {
        int role;
        long sort;
        int notificationOff;
        int status;
        long clearedAt;
    }

    static final class Chat {
        String cid;
        int type;
        String title;
        String icon;
        Map<String, String> extension;
        Long tag;
        long createAt;
        final Map<Long, Seat> seats = new LinkedHashMap<Long, Seat>();
        final List<Msg> msgs = new ArrayList<Msg>();

        boolean member(long openId) {
            Seat s = seats.get(openId);
            return s != null && s.status != QUIT && s.status != KICKOUT;
        }

        List<Long> members() {
            List<Long> ids = new ArrayList<Long>();
            for (Long id : seats.keySet()) {
                if (member(id)) {
                    ids.add(id);
                }
            }
            return ids;
        }
    }

    static final class Msg {
        BaseMessageModel base;
        final Set<Long> receivers = new HashSet<Long>();
        final Set<Long> readers = new HashSet<Long>();
        final Map<Long, Long> tags = new HashMap<Long, Long>();
        final Set<Long> removedFor = new HashSet<Long>();
    }

    final Map<String, Chat> chats = new LinkedHashMap<String, Chat>();
    ConversationHost conversations;
    private final Map<Long, Msg> mMsgs = new HashMap<Long, Msg>();
    private final Map<Long, ReconnectMessageModel> mMissed = new HashMap<Long, ReconnectMessageModel>();
    private final ImServer mServer;
    private Account mActing;
    private Account mReady;
    private long mNextMid = 7000;
    private long mLastTime;

    MessageHost(ImServer server) {
        mServer = server;
    }

    /**
     * The IDL interface as the user openId calls it from another device (not the bound connection):
     * results reach the handler at once, as copies.
     */
    public static <T> T as(final ImServer server, long openId, final Class<T> idl) {
        final MessageHost host = server.mMessages;
        final Account account = server.account(openId);
        return idl.cast(Proxy.newProxyInstance(idl.getClassLoader(), new Class<?>[]{idl}, new InvocationHandler() {
            @Override
            @SuppressWarnings("unchecked")
            public Object invoke(Object self, Method method, Object[] args) throws Throwable {
                final RequestHandler<Object> target = (RequestHandler<Object>) args[args.length - 1];
                final Type type = ((ParameterizedType) method.getGenericParameterTypes()[args.length - 1])
                        .getActualTypeArguments()[0];
                args[args.length - 1] = new RequestHandler<Object>() {
                    @Override
                    public void onSuccess(Object result) {
                        target.onSuccess(MarshalCodec.decode(MarshalCodec.encode(result), type));
                    }

                    @Override
                    public void caught(ResultError error, Throwable cause) {
                        target.caught(error, cause);
                    }
                };
                synchronized (server) {
                    host.mActing = account;
                    try {
                        return method.invoke(idl == IDLSendService.class || idl == IDLMessageService.class
                                || idl == IDLMessageStatusService.class ? host : host.conversations, args);
                    } finally {
                        host.mActing = null;
                    }
                }
            }
        }));
    }

    Account caller() {
        return mActing != null ? mActing : mServer.caller();
    }

    long now() {
        mLastTime = Math.max(System.currentTimeMillis(), mLastTime + 1);
        return mLastTime;
    }

    /** The caller's conversation cid, or null after refusing the call. */
    Chat chat(String cid, boolean memberOnly, RequestHandler<?> handler) {
        Chat c = chats.get(cid);
        if (c == null) {
            ImServer.refuse(handler, "404", "no conversation " + cid);
        } else if (memberOnly ? !c.member(caller().openId) : !c.seats.containsKey(caller().openId)) {
            ImServer.refuse(handler, "403", "not a member of " + cid);
        } else {
            return c;
        }
        return null;
    }

    static OpenIdExModel openIdEx(Account a) {
        OpenIdExModel ex = new OpenIdExModel();
        ex.openId = a.openId;
        ex.tag = a.profile.ver;
        return ex;
    }

    /** Pushes to each of the accounts but the connection the call came from; keeps it for "reconn" if offline. */
    void fanout(List<Long> to, String topic, Object model) {
        for (Long id : to) {
            Account a = mServer.account(id);
            if (a != mServer.caller() && "offline".equals(mServer.push(a, topic, model).result())) {
                miss(a, topic, model);
            }
        }
    }

    private void miss(Account a, String topic, Object model) {
        ReconnectMessageModel r = mMissed.get(a.openId);
        if (r == null) {
            r = new ReconnectMessageModel();
            r.messageList = new ArrayList<MessageModel>();
            r.readList = new ArrayList<DeliveryMessageStatusModel>();
            r.conversationList = new ArrayList<ConversationNotificationModel>();
            r.messageTagList = new ArrayList<MessageTagNoticeModel>();
            r.conversationPrivateList = new ArrayList<ConversationPrivateModel>();
            r.msgNoticeList = new ArrayList<MessageNoticeModel>();
            mMissed.put(a.openId, r);
        }
        if (model instanceof BaseMessageModel) {
            r.messageList.add(model(mMsgs.get(((BaseMessageModel) model).messageId), a.openId));
            if (r.messageList.size() > CATCH_UP) {
                r.messageList.remove(0);
            }
        } else if (model instanceof DeliveryMessageStatusModel) {
            r.readList.add((DeliveryMessageStatusModel) model);
        } else if (model instanceof ConversationNotificationModel) {
            r.conversationList.add((ConversationNotificationModel) model);
        } else if (model instanceof MessageTagNoticeModel) {
            r.messageTagList.add((MessageTagNoticeModel) model);
        } else if (model instanceof ConversationPrivateModel) {
            r.conversationPrivateList.add((ConversationPrivateModel) model);
        } else if (model instanceof MessageNoticeModel) {
            r.msgNoticeList.add((MessageNoticeModel) model);
        }
    }

    /**
     * The connection is bound to the account: what it missed comes in one "reconn", at once when its
     * client was signed in on the last connection, else with its first call (once signed in).
     */
    void bound(Account a) {
        if (a == mReady) {
            catchUp(a);
        } else {
            mReady = null;
        }
    }

    void calling(Account a) {
        if (a != mReady) {
            mReady = a;
            catchUp(a);
        }
    }

    private void catchUp(Account a) {
        ReconnectMessageModel r = mMissed.remove(a.openId);
        if (r != null) {
            mServer.push(a, "reconn", r);
        }
    }

    /** Stores a message from the caller and pushes it ("msg") to every member. */
    Msg post(Chat c, SendMessageModel s) {
        Account from = caller();
        Msg m = new Msg();
        m.base = new BaseMessageModel();
        m.base.messageId = ++mNextMid;
        m.base.conversationId = c.cid;
        m.base.type = s.type;
        m.base.creatorType = s.creatorType;
        m.base.createdAt = now();
        m.base.openIdEx = openIdEx(from);
        m.base.content = s.content;
        m.base.tag = s.tag;
        m.base.extension = s.extension;
        m.receivers.addAll(c.members());
        m.receivers.remove(from.openId);
        c.msgs.add(m);
        mMsgs.put(m.base.messageId, m);
        for (Long id : c.members()) {
            Seat seat = c.seats.get(id);
            if (seat.status == HIDE) {
                seat.status = 0;
            }
        }
        fanout(c.members(), "msg", m.base);
        return m;
    }

    boolean visible(Msg m, long viewer) {
        Chat c = chats.get(m.base.conversationId);
        Seat seat = c.seats.get(viewer);
        return seat != null && !m.removedFor.contains(viewer) && m.base.createdAt > seat.clearedAt;
    }

    MessageModel model(Msg m, long viewer) {
        MessageModel model = new MessageModel();
        model.baseMessage = (BaseMessageModel) MarshalCodec.decode(MarshalCodec.encode(m.base), BaseMessageModel.class);
        model.baseMessage.memberTag = m.tags.get(viewer);
        model.receiverMessageStatus = new ReceiverMessageStatusModel();
        model.receiverMessageStatus.conversationId = m.base.conversationId;
        model.receiverMessageStatus.messageId = m.base.messageId;
        boolean own = m.base.openIdEx.openId == viewer;
        model.receiverMessageStatus.readStatus = own || m.readers.contains(viewer) ? 1 : 2;
        if (own) {
            model.senderMessageStatus = status(m);
        }
        return model;
    }

    private static SenderMessageStatusModel status(Msg m) {
        SenderMessageStatusModel s = new SenderMessageStatusModel();
        s.totalCount = m.receivers.size() + 1;
        s.unReadCount = m.receivers.size() - m.readers.size();
        return s;
    }

    /** The caller's message mid, or null after refusing the call. */
    private Msg message(Long mid, RequestHandler<?> handler) {
        Msg m = mid == null ? null : mMsgs.get(mid);
        if (m == null || !visible(m, caller().openId)) {
            ImServer.refuse(handler, "404", "no message " + mid);
            return null;
        }
        return m;
    }

    private SendResultModel result(Msg m) {
        SendResultModel r = new SendResultModel();
        r.messageId = m.base.messageId;
        r.createdAt = m.base.createdAt;
        r.model = status(m);
        return r;
    }

    @Override
    public void send(SendMessageModel message, RequestHandler<SendResultModel> handler) {
        Chat c = chat(message.conversationId, true, handler);
        if (c != null) {
            handler.onSuccess(result(post(c, message)));
        }
    }

    @Override
    public void forward(ForwardMessageModel message, RequestHandler<SendResultModel> handler) {
        Msg src = message(message.messageId, handler);
        Chat c = src == null ? null : chat(message.toConversationId, true, handler);
        if (c != null) {
            SendMessageModel s = new SendMessageModel();
            s.type = src.base.type;
            s.content = src.base.content;
            handler.onSuccess(result(post(c, s)));
        }
    }

    @Override
    public void listMessages(String cid, Boolean forward, Long cursor, Integer limit,
            RequestHandler<List<MessageModel>> handler) {
        Chat c = chat(cid, false, handler);
        if (c == null) {
            return;
        }
        long viewer = caller().openId;
        List<MessageModel> page = new ArrayList<MessageModel>();
        for (int i = 0; i < c.msgs.size() && page.size() < limit; i++) {
            Msg m = c.msgs.get(forward ? i : c.msgs.size() - 1 - i);
            if (visible(m, viewer) && (forward ? m.base.createdAt > cursor : m.base.createdAt < cursor)) {
                page.add(forward ? page.size() : 0, model(m, viewer));
            }
        }
        handler.onSuccess(page);
    }

    @Override
    public void getMessageById(Long mid, RequestHandler<MessageModel> handler) {
        Msg m = message(mid, handler);
        if (m != null) {
            handler.onSuccess(model(m, caller().openId));
        }
    }

    @Override
    public void removes(List<Long> midList, RequestHandler<Void> handler) {
        for (Long mid : midList) {
            Msg m = mMsgs.get(mid);
            if (m != null) {
                m.removedFor.add(caller().openId);
            }
        }
        handler.onSuccess(null);
    }

    @Override
    public void updateExtension(Long mid, Map<String, String> extension, RequestHandler<Void> handler) {
        Msg m = message(mid, handler);
        if (m != null) {
            m.base.extension = extension;
            MessageNoticeModel notice = new MessageNoticeModel();
            notice.conversationId = m.base.conversationId;
            notice.messageId = mid;
            notice.extension = extension;
            fanout(chats.get(m.base.conversationId).members(), "msgInfo", notice);
            handler.onSuccess(null);
        }
    }

    @Override
    public void updateMemberTag(List<Long> memberId, Long mid, Long tag, RequestHandler<Void> handler) {
        Msg m = message(mid, handler);
        if (m != null) {
            MessageTagNoticeModel notice = new MessageTagNoticeModel();
            notice.conversationId = m.base.conversationId;
            notice.messageId = mid;
            notice.memberTag = tag;
            for (Long id : memberId) {
                m.tags.put(id, tag);
            }
            fanout(memberId, "msgTag", notice);
            handler.onSuccess(null);
        }
    }

    @Override
    public void listUnreadMembers(Long mid, RequestHandler<List<UnReadMemberModel>> handler) {
        Msg m = message(mid, handler);
        if (m != null) {
            List<UnReadMemberModel> list = new ArrayList<UnReadMemberModel>();
            for (Long id : m.receivers) {
                if (!m.readers.contains(id)) {
                    UnReadMemberModel u = new UnReadMemberModel();
                    u.openIdEx = openIdEx(mServer.account(id));
                    u.status = 2;
                    list.add(u);
                }
            }
            handler.onSuccess(list);
        }
    }

    @Override
    public void listMemberStatusByMessageId(List<Long> openIds, Long mid,
            RequestHandler<List<MemberMessageStatusModel>> handler) {
        Msg m = message(mid, handler);
        if (m != null) {
            List<MemberMessageStatusModel> list = new ArrayList<MemberMessageStatusModel>();
            for (Long id : m.receivers) {
                if (openIds == null || openIds.contains(id)) {
                    MemberMessageStatusModel s = new MemberMessageStatusModel();
                    s.openIdEx = openIdEx(mServer.account(id));
                    s.status = m.readers.contains(id) ? 1 : 2;
                    s.reachStatus = 2;
                    list.add(s);
                }
            }
            handler.onSuccess(list);
        }
    }

    /** Marks the caller's received messages read; each sender hears the new counts, the reader's other devices the reads. */
    @Override
    public void updateToRead(List<Long> midList, RequestHandler<Void> handler) {
        long reader = caller().openId;
        MessageReadStatusListModel reads = new MessageReadStatusListModel();
        reads.readStatusList = new ArrayList<ReceiverMessageStatusModel>();
        for (Long mid : midList) {
            Msg m = mMsgs.get(mid);
            if (m == null || !m.receivers.contains(reader) || !m.readers.add(reader)) {
                continue;
            }
            DeliveryMessageStatusModel d = new DeliveryMessageStatusModel();
            d.conversationId = m.base.conversationId;
            d.messageId = mid;
            d.unReadCount = status(m).unReadCount;
            d.totalCount = status(m).totalCount;
            List<Long> sender = new ArrayList<Long>();
            sender.add(m.base.openIdEx.openId);
            fanout(sender, "msgstatus", d);
            reads.readStatusList.add(model(m, reader).receiverMessageStatus);
        }
        if (!reads.readStatusList.isEmpty()) {
            List<Long> self = new ArrayList<Long>();
            self.add(reader);
            fanout(self, "readstatus", reads);
        }
        handler.onSuccess(null);
    }

    @Override
    public void remove(Long mid, RequestHandler<Void> handler) {
        ImServer.refuse(handler, "501", "not served");
    }

    @Override
    public void updateMemberTagAndExt(List<Long> memberId, Long mid, Long tag, Map<String, String> extension,
            RequestHandler<Void> handler) {
        ImServer.refuse(handler, "501", "not served");
    }

    @Override
    public void listTopUsers(Long mid, Long likeSubjectId, Integer limit, RequestHandler<List<Long>> handler) {
        ImServer.refuse(handler, "501", "not served");
    }

    @Override
    public void updateMemberExtension(List<Long> memberId, Long mid, Map<String, String> extension,
            RequestHandler<Void> handler) {
        ImServer.refuse(handler, "501", "not served");
    }
}
