// Part of the stand-in IM server (standin.im.ImServer): conversations, their settings and members.
package standin.im;

import com.alibaba.wukong.idl.im.client.IDLConversationService;
import com.alibaba.wukong.idl.im.models.BaseConversationModel;
import com.alibaba.wukong.idl.im.models.CodeModel;
import com.alibaba.wukong.idl.im.models.ConversationCardModel;
import com.alibaba.wukong.idl.im.models.ConversationInfoModel;
import com.alibaba.wukong.idl.im.models.ConversationModel;
import com.alibaba.wukong.idl.im.models.ConversationNotificationModel;
import com.alibaba.wukong.idl.im.models.ConversationPrivateModel;
import com.alibaba.wukong.idl.im.models.CreateConversationModel;
import com.alibaba.wukong.idl.im.models.MemberRoleModel;
import com.alibaba.wukong.idl.im.models.SendMessageModel;
import com.laiwang.idl.client.RequestHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.im.MessageHost.Chat;
import standin.im.MessageHost.Msg;
import standin.im.MessageHost.Seat;

/**
 * A single chat's id is "<smaller open id>:<larger open id>" (creating it again gives the same one);
 * a group's is "g" and a number. Shared fields (title, icon, tag, extension, members) are pushed to
 * the members in full ("convex"); each member's own settings (top, mute, hidden) go to that member's
 * other devices ("conp"). A group code is valid for a week.
 */
final class ConversationHost implements IDLConversationService {
    private static final long CODE_LIFE = 7L * 24 * 3600 * 1000;

    private final ImServer mServer;
    private final MessageHost mMessages;
    private final Map<String, Chat> mChats;
    private final Map<String, String[]> mCodes = new HashMap<String, String[]>();
    private int mNextGroup;

    ConversationHost(ImServer server, MessageHost messages) {
        mServer = server;
        mMessages = messages;
        mChats = messages.chats;
        messages.conversations = this;
    }

    private long me() {
        return mMessages.caller().openId;
    }

    private BaseConversationModel base(Chat c, long viewer) {
        BaseConversationModel b = new BaseConversationModel();
        b.conversationId = c.cid;
        b.type = c.type;
        b.memberCount = c.members().size();
        b.title = c.title;
        b.icon = c.icon;
        b.extension = c.extension;
        b.createAt = c.createAt;
        b.tag = c.tag;
        Seat seat = c.seats.get(viewer);
        if (seat != null) {
            b.notificationOff = seat.notificationOff;
            b.sort = seat.sort;
            b.status = seat.status;
        }
        return b;
    }

    private ConversationModel model(Chat c, long viewer) {
        ConversationModel model = new ConversationModel();
        model.baseConversation = base(c, viewer);
        int unread = 0;
        for (Msg m : c.msgs) {
            if (mMessages.visible(m, viewer)) {
                model.lastMessage = mMessages.model(m, viewer);
                if (m.receivers.contains(viewer) && !m.readers.contains(viewer)) {
                    unread++;
                }
            }
        }
        model.unreadCount = unread;
        return model;
    }

    private long lastActive(Chat c) {
        return c.msgs.isEmpty() ? c.createAt : c.msgs.get(c.msgs.size() - 1).base.createdAt;
    }

    private ConversationNotificationModel notice(Chat c) {
        ConversationNotificationModel n = new ConversationNotificationModel();
        n.conversationId = c.cid;
        n.memberCount = c.members().size();
        n.title = c.title;
        n.icon = c.icon;
        n.tag = c.tag;
        n.extension = c.extension;
        return n;
    }

    /** Pushes the member's own settings to its other devices. */
    private void privately(Chat c, long openId) {
        Seat seat = c.seats.get(openId);
        ConversationPrivateModel p = new ConversationPrivateModel();
        p.conversationId = c.cid;
        p.sort = seat.sort;
        p.hide = seat.status == MessageHost.HIDE;
        p.notificationOff = seat.notificationOff;
        mMessages.fanout(Collections.singletonList(openId), "conp", p);
    }

    private void post(Chat c, SendMessageModel message) {
        if (message != null && message.content != null) {
            mMessages.post(c, message);
        }
    }

    private Seat seat(Chat c, long openId, int role) {
        Seat seat = c.seats.get(openId);
        if (seat == null) {
            seat = new Seat();
            c.seats.put(openId, seat);
        }
        seat.role = role;
        seat.status = 0;
        return seat;
    }

    @Override
    public void create(CreateConversationModel model, SendMessageModel message, RequestHandler<String> handler) {
        long me = me();
        List<Long> ids = new ArrayList<Long>();
        for (Long id : model.openIds == null ? new ArrayList<Long>() : model.openIds) {
            if (id != me && !ids.contains(id)) {
                if (mServer.existing(id) == null) {
                    ImServer.refuse(handler, "404", "no user " + id);
                    return;
                }
                ids.add(id);
            }
        }
        int type = model.type == null ? 0 : model.type;
        if (type != 1 && type != 2 || ids.isEmpty() || type == 1 && ids.size() != 1) {
            ImServer.refuse(handler, "400", "a single chat needs one other user, a group one or more");
            return;
        }
        String cid = type == 1 ? Math.min(me, ids.get(0)) + ":" + Math.max(me, ids.get(0)) : "g" + ++mNextGroup;
        Chat c = mChats.get(cid);
        if (c == null) {
            c = new Chat();
            c.cid = cid;
            c.type = type;
            c.title = model.title;
            c.icon = model.icon;
            c.extension = model.extension;
            c.tag = model.tag;
            c.createAt = mMessages.now();
            mChats.put(cid, c);
            seat(c, me, 1);
            for (Long id : ids) {
                seat(c, id, 2);
            }
            mMessages.fanout(ids, "convex", notice(c));
        } else {
            c.seats.get(me).status = 0;
        }
        post(c, message);
        handler.onSuccess(cid);
    }

    @Override
    public void getById(String conversationId, RequestHandler<ConversationModel> handler) {
        Chat c = mMessages.chat(conversationId, false, handler);
        if (c != null) {
            handler.onSuccess(model(c, me()));
        }
    }

    @Override
    public void getByIds(List<String> ids, RequestHandler<List<ConversationModel>> handler) {
        List<ConversationModel> list = new ArrayList<ConversationModel>();
        for (String cid : ids) {
            Chat c = mChats.get(cid);
            if (c != null && c.seats.containsKey(me())) {
                list.add(model(c, me()));
            }
        }
        handler.onSuccess(list);
    }

    @Override
    public void listNewest(Integer count, RequestHandler<List<ConversationModel>> handler) {
        List<Chat> mine = new ArrayList<Chat>();
        for (Chat c : mChats.values()) {
            Seat seat = c.seats.get(me());
            if (seat != null && seat.status != MessageHost.HIDE) {
                mine.add(c);
            }
        }
        Collections.sort(mine, new Comparator<Chat>() {
            @Override
            public int compare(Chat a, Chat b) {
                return Long.compare(lastActive(b), lastActive(a));
            }
        });
        List<ConversationModel> list = new ArrayList<ConversationModel>();
        for (int i = 0; i < mine.size() && i < count; i++) {
            list.add(model(mine.get(i), me()));
        }
        handler.onSuccess(list);
    }

    private void changed(String cid, String title, String icon, Long tag, Map<String, String> extension,
            int field, SendMessageModel message, RequestHandler<Void> handler) {
        Chat c = mMessages.chat(cid, true, handler);
        if (c == null) {
            return;
        }
        if (field == 0) {
            c.title = title;
        } else if (field == 1) {
            c.icon = icon;
        } else if (field == 2) {
            c.tag = tag;
        } else {
            c.extension = extension;
        }
        post(c, message);
        mMessages.fanout(c.members(), "convex", notice(c));
        handler.onSuccess(null);
    }

    @Override
    public void updateTitle(String id, String title, SendMessageModel message, RequestHandler<Void> handler) {
        changed(id, title, null, null, null, 0, message, handler);
    }

    @Override
    public void updateIcon(String chatId, String iconUrl, SendMessageModel message, RequestHandler<Void> handler) {
        changed(chatId, null, iconUrl, null, null, 1, message, handler);
    }

    @Override
    public void updateTag(String id, Long tag, RequestHandler<Void> handler) {
        changed(id, null, null, tag, null, 2, null, handler);
    }

    @Override
    public void updateExtension(String id, Map<String, String> extension, RequestHandler<Void> handler) {
        changed(id, null, null, null, extension, 3, null, handler);
    }

    @Override
    public void setTop(String cid, Boolean top, RequestHandler<Long> handler) {
        Chat c = mMessages.chat(cid, true, handler);
        if (c != null) {
            Seat seat = c.seats.get(me());
            seat.sort = Boolean.TRUE.equals(top) ? mMessages.now() : 0;
            privately(c, me());
            handler.onSuccess(seat.sort);
        }
    }

    @Override
    public void updateNotificationOff(String id, Integer notificationOff, RequestHandler<Void> handler) {
        Chat c = mMessages.chat(id, true, handler);
        if (c != null) {
            c.seats.get(me()).notificationOff = notificationOff;
            privately(c, me());
            handler.onSuccess(null);
        }
    }

    private boolean status(String cid, int status, boolean clear, RequestHandler<Void> handler) {
        Chat c = mMessages.chat(cid, false, handler);
        if (c == null) {
            return false;
        }
        Seat seat = c.seats.get(me());
        if (seat.status != MessageHost.QUIT && seat.status != MessageHost.KICKOUT) {
            seat.status = status;
        }
        if (clear) {
            seat.clearedAt = mMessages.now();
        }
        privately(c, me());
        return true;
    }

    @Override
    public void hide(String singleChatId, RequestHandler<Void> handler) {
        if (status(singleChatId, MessageHost.HIDE, false, handler)) {
            handler.onSuccess(null);
        }
    }

    @Override
    public void hides(List<String> ids, RequestHandler<Void> handler) {
        updateStatus(ids, MessageHost.HIDE, handler);
    }

    @Override
    public void hideAndClear(String singleChatId, RequestHandler<Void> handler) {
        if (status(singleChatId, MessageHost.HIDE, true, handler)) {
            handler.onSuccess(null);
        }
    }

    @Override
    public void updateStatus(List<String> ids, Integer status, RequestHandler<Void> handler) {
        for (String cid : ids) {
            if (!status(cid, status, false, handler)) {
                return;
            }
        }
        handler.onSuccess(null);
    }

    @Override
    public void quit(String chatGroupId, Boolean silent, SendMessageModel message, RequestHandler<Void> handler) {
        Chat c = mMessages.chat(chatGroupId, true, handler);
        if (c == null) {
            return;
        }
        if (!Boolean.TRUE.equals(silent)) {
            post(c, message);
        }
        c.seats.get(me()).status = MessageHost.QUIT;
        ConversationNotificationModel quit = notice(c);
        quit.isQuit = true;
        mMessages.fanout(Collections.singletonList(me()), "convex", quit);
        mMessages.fanout(c.members(), "convex", notice(c));
        handler.onSuccess(null);
    }

    @Override
    public void addMembers(String id, List<Long> members, SendMessageModel message,
            RequestHandler<List<Long>> handler) {
        Chat c = mMessages.chat(id, true, handler);
        if (c == null) {
            return;
        }
        List<Long> added = new ArrayList<Long>();
        for (Long openId : members) {
            if (!c.member(openId) && mServer.existing(openId) != null) {
                seat(c, openId, 2);
                added.add(openId);
            }
        }
        post(c, message);
        mMessages.fanout(c.members(), "convex", notice(c));
        handler.onSuccess(added);
    }

    @Override
    public void removeMembers(String id, List<Long> members, Boolean silent, SendMessageModel message,
            RequestHandler<List<Long>> handler) {
        Chat c = mMessages.chat(id, true, handler);
        if (c == null) {
            return;
        }
        if (!Boolean.TRUE.equals(silent)) {
            post(c, message);
        }
        List<Long> removed = new ArrayList<Long>();
        for (Long openId : members) {
            if (c.member(openId) && openId != me()) {
                c.seats.get(openId).status = MessageHost.KICKOUT;
                removed.add(openId);
            }
        }
        ConversationNotificationModel kicked = notice(c);
        kicked.isKicked = true;
        mMessages.fanout(removed, "convex", kicked);
        mMessages.fanout(c.members(), "convex", notice(c));
        handler.onSuccess(removed);
    }

    @Override
    public void listMembers(String conversationId, Integer offset, Integer count,
            RequestHandler<List<MemberRoleModel>> handler) {
        Chat c = mMessages.chat(conversationId, false, handler);
        if (c == null) {
            return;
        }
        List<Long> ids = c.members();
        List<MemberRoleModel> list = new ArrayList<MemberRoleModel>();
        for (int i = offset; i < ids.size() && list.size() < count; i++) {
            MemberRoleModel m = new MemberRoleModel();
            m.openIdEx = MessageHost.openIdEx(mServer.account(ids.get(i)));
            m.role = c.seats.get(ids.get(i)).role;
            list.add(m);
        }
        handler.onSuccess(list);
    }

    @Override
    public void getCode(String id, RequestHandler<CodeModel> handler) {
        Chat c = mMessages.chat(id, true, handler);
        if (c != null) {
            CodeModel code = new CodeModel();
            code.code = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            code.expires = System.currentTimeMillis() + CODE_LIFE;
            mCodes.put(code.code, new String[]{c.cid, String.valueOf(code.expires)});
            handler.onSuccess(code);
        }
    }

    @Override
    public void verifyCode(String code, RequestHandler<ConversationCardModel> handler) {
        String[] entry = mCodes.get(code);
        if (entry == null || Long.parseLong(entry[1]) < System.currentTimeMillis()) {
            ImServer.refuse(handler, "404", "code not valid");
            return;
        }
        Chat c = mChats.get(entry[0]);
        ConversationCardModel card = new ConversationCardModel();
        card.baseConversation = base(c, me());
        for (Map.Entry<Long, Seat> seat : c.seats.entrySet()) {
            if (seat.getValue().role == 1) {
                card.openId = seat.getKey();
            }
        }
        card.isMember = c.member(me());
        handler.onSuccess(card);
    }

    @Override
    public void listConversations(Long cursor, Integer count, RequestHandler<List<ConversationModel>> handler) {
        // This stub always refuses with "501" and never calls onSuccess, although the IDL
        // signature answers with a list of conversations.
        ImServer.refuse(handler, "501", "not served");
    }

    @Override
    public void listGroup(Long cursor, Integer count, RequestHandler<List<ConversationModel>> handler) {
        // Always refused with "501" in this stub; the signature's list of group conversations is
        // never produced.
        ImServer.refuse(handler, "501", "not served");
    }

    @Override
    public void getByIdUnlimited(String conversationId, RequestHandler<ConversationModel> handler) {
        // Always refused with "501" here, unlike getById above, which answers for any conversation
        // the caller has a seat in.
        ImServer.refuse(handler, "501", "not served");
    }

    @Override
    public void updateInfo(ConversationInfoModel model, RequestHandler<Void> handler) {
        // Always refused with "501": this stub applies no ConversationInfoModel, so title, icon
        // and the rest change only through the single-field update calls above.
        ImServer.refuse(handler, "501", "not served");
    }

    @Override
    public void updateMemberExtension(String id, List<Long> members, Map<String, String> extension,
            RequestHandler<Void> handler) {
        // Always refused with "501"; member extensions are neither stored nor pushed in this stub.
        ImServer.refuse(handler, "501", "not served");
    }
}
