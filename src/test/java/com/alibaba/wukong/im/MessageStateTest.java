/*
 * Tests what the client does with messages that already exist: read marks and unread counts,
 * deletion and forwarding, extensions and tags, and offsets between messages. Messages are usually
 * written as another user through the server and then awaited locally, with newest() paging the
 * conversation. Read marks go through SyncEngine, so the tests advance the main looper after a
 * read to let the batched marks go out before checking the server.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.im.ChatTestSupport.Got;
import com.alibaba.wukong.im.ImTestSupport.Result;
import com.alibaba.wukong.idl.im.client.IDLMessageService;
import com.alibaba.wukong.idl.im.client.IDLMessageStatusService;
import com.alibaba.wukong.idl.im.models.MessageModel;
import com.alibaba.wukong.idl.im.models.UnReadMemberModel;
import com.alibaba.wukong.sync.SyncEngine;
import com.alibaba.wukong.sync.SyncListener;
import com.alibaba.wukong.sync.SyncResult;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageStateTest {

    /**
     * Returns the n newest messages, oldest first, going to the server if the store has too few.
     * waitFor polls it until a sync has delivered the expected count.
     */
    private static List<Message> newest(Conversation c, int n, ChatTestSupport t) throws Exception {
        Result<List<Message>> r = new Result<List<Message>>();
        c.listPreviousMessages(null, n, r);
        return t.call(r);
    }

    @Test
    public void readsAreBatchedAndTheSenderHearsTheNewCounts() throws Exception {
        // 3302 creates the group with 3301 and 3303 and says two messages, which 3301, the
        // signed-in client, then reads.
        ChatTestSupport t = new ChatTestSupport(3301, 3302, 3303).login();
        String cid = t.create(3302, Conversation.ConversationType.GROUP, 3301L, 3303L);
        long first = t.say(3302, cid, "a");
        long second = t.say(3302, cid, "b");
        Conversation group = t.conversation(cid);
        ImTestSupport.waitFor(() -> newest(group, 2, t).size() == 2);
        for (Message m : newest(group, 2, t)) {
            m.read();
        }
        // Reads are not sent one at a time. Advancing the main looper by 500 ms lets the batched
        // marks go out before the server is asked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Got<List<UnReadMemberModel>> unread = new Got<List<UnReadMemberModel>>();
        ImTestSupport.waitFor(() -> {
            // The server is polled until only one member, 3303, is still unread for the second
            // message, which means 3301's read reached it.
            t.as(3302, IDLMessageService.class).listUnreadMembers(second, unread);
            return unread.value.size() == 1;
        });
        assertEquals(3303L, (long) unread.value.get(0).openIdEx.openId);
        assertTrue(newest(group, 2, t).get(0).iHaveRead());

        Message mine = t.builder.buildTextMessage("mine");
        Result<Message> sent = new Result<Message>();
        mine.sendTo(group, sent);
        long mid = t.call(sent).messageId();
        // The two other members have not read the new message, so its count starts at 2. 3302's
        // read then brings it down to 1.
        assertEquals(2, sent.data.unReadCount());
        t.as(3302, IDLMessageStatusService.class).updateToRead(Collections.singletonList(mid), new Got<Void>());
        ImTestSupport.waitFor(() -> t.conversation(cid).latestMessage().unReadCount() == 1);

        Result<List<MessageReceiver>> members = new Result<List<MessageReceiver>>();
        t.conversation(cid).latestMessage().unreadMembers(members);
        assertEquals(3303L, t.call(members).get(0).user().openId());
        Result<List<MessageReceiver>> receivers = new Result<List<MessageReceiver>>();
        t.conversation(cid).latestMessage().messageReceivers(receivers);
        assertEquals(2, t.call(receivers).size());

        // 3301 marks this message read through the server directly rather than through the client.
        // The client's local copy must still end up marked as read.
        long other = t.say(3303, cid, "read elsewhere");
        ImTestSupport.waitFor(() -> t.conversation(cid).latestMessage().messageId() == other);
        t.as(3301, IDLMessageStatusService.class).updateToRead(Collections.singletonList(other), new Got<Void>());
        ImTestSupport.waitFor(() -> newest(group, 1, t).get(0).iHaveRead());
    }

    @Test
    public void aReadMarkTheServerRefusedIsSentAgainOnTheNextRead() throws Exception {
        ChatTestSupport t = new ChatTestSupport(3331, 3332).login();
        String cid = t.create(3332, Conversation.ConversationType.CHAT, 3331L);
        long mid = t.say(3332, cid, "a");
        Conversation chat = t.conversation(cid);
        ImTestSupport.waitFor(() -> newest(chat, 1, t).size() == 1);
        Message a = newest(chat, 1, t).get(0);
        final List<Boolean> marks = new CopyOnWriteArrayList<Boolean>();
        // Every updateToRead result that passes through SyncEngine is recorded, so both the
        // refusal and the later success can be seen.
        SyncEngine.addSyncListener(IDLMessageStatusService.class, "updateToRead", new SyncListener<Void>(null) {
            @Override
            public void onResult(SyncResult<Void> result) {
                marks.add(result.mSuccess);
            }
        });

        // With the token expired, the server refuses the first read mark, and the mark is recorded
        // as unsuccessful.
        t.server.expireTokens(3331);
        a.read();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ImTestSupport.waitFor(() -> marks.contains(false));
        // Reconnecting gives 3331 a valid session again. The wait makes sure it is online before
        // the second read.
        t.server.disconnect();
        t.server.connect();
        ImTestSupport.waitFor(() -> t.server.online(3331));

        // The same message is read again. This time the mark must reach the server, leaving no
        // unread members.
        a.read();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ImTestSupport.waitFor(() -> marks.contains(true));
        Got<List<UnReadMemberModel>> unread = new Got<List<UnReadMemberModel>>();
        t.as(3332, IDLMessageService.class).listUnreadMembers(mid, unread);
        assertTrue(unread.value.isEmpty());
    }

    @Test
    public void messagesAreDeletedOneSeveralOrLocallyAndForwarded() throws Exception {
        ChatTestSupport t = new ChatTestSupport(3311, 3312).login();
        String cid = t.create(3312, Conversation.ConversationType.CHAT, 3311L);
        for (String s : new String[]{"a", "b", "c", "d", "e"}) {
            t.say(3312, cid, s);
        }
        Conversation chat = t.conversation(cid);
        ImTestSupport.waitFor(() -> newest(chat, 5, t).size() == 5);
        // all holds a to e, oldest first.
        List<Message> all = newest(chat, 5, t);

        Result<Void> one = new Result<Void>();
        // e is deleted on its own, c and d together, and b only locally. After that, a is the
        // oldest message the client still shows.
        all.get(4).delete(one);
        t.call(one);
        Result<Void> several = new Result<Void>();
        t.messages.removeMessages(several, cid, all.get(2).messageId(), all.get(3).messageId());
        t.call(several);
        Result<Void> local = new Result<Void>();
        t.messages.removeLocalMessages(local, cid, all.get(1).messageId());
        t.call(local);
        assertEquals("a", ChatTestSupport.text(newest(chat, 5, t).get(0)));
        Got<List<MessageModel>> left = new Got<List<MessageModel>>();
        // On the server only a and b are left, because b was removed only from the local store.
        t.as(3311, IDLMessageService.class).listMessages(cid, true, 0L, 10, left);
        assertEquals(2, left.value.size());

        String group = t.create(3312, Conversation.ConversationType.GROUP, 3311L);
        Result<Message> forwarded = new Result<Message>();
        // Sending an existing message to another conversation forwards it. The copy gets its own
        // id and shows 3311, the forwarder, as its sender on the server.
        all.get(0).sendTo(t.conversation(group), forwarded);
        assertEquals("a", ChatTestSupport.text(t.call(forwarded)));
        assertTrue(forwarded.data.messageId() != all.get(0).messageId());
        Got<List<MessageModel>> there = new Got<List<MessageModel>>();
        t.as(3312, IDLMessageService.class).listMessages(group, false, Long.MAX_VALUE, 10, there);
        assertEquals(3311L, (long) there.value.get(0).baseMessage.openIdEx.openId);
    }

    @Test
    public void ofTwoUnsentMessagesOfTheSameMillisecondTheLaterIsDeleted() throws Exception {
        ChatTestSupport t = new ChatTestSupport(3331, 3332).login();
        String cid = t.create(3332, Conversation.ConversationType.CHAT, 3331L);
        t.say(3332, cid, "a");
        Conversation chat = t.conversation(cid);
        ImTestSupport.waitFor(() -> newest(chat, 1, t).size() == 1);
        // With the server disconnected, both sends fail and both messages stay local.
        t.server.disconnect();
        Message first;
        Message second;
        // Messages are built until two share the same createdAt, so the deletion has to tell them
        // apart by something other than time.
        do {
            first = t.builder.buildTextMessage("x");
            second = t.builder.buildTextMessage("y");
        } while (first.createdAt() != second.createdAt());
        for (Message m : new Message[]{first, second}) {
            Result<Message> failed = new Result<Message>();
            m.sendTo(chat, failed);
            failed.await();
        }
        Result<Void> deleted = new Result<Void>();
        second.delete(deleted);
        t.call(deleted);
        // The list is read while still offline, before reconnecting. Its newest entry must be x,
        // which shows that only y was removed.
        List<Message> left = newest(chat, 5, t);
        t.server.connect();
        ImTestSupport.waitFor(() -> ConnectionStatus.isConnected());
        assertEquals("x", ChatTestSupport.text(left.get(left.size() - 1)));
    }

    @Test
    public void extensionPrivateTagLocalExtrasAndOffsets() throws Exception {
        ChatTestSupport t = new ChatTestSupport(3321, 3322).login();
        String cid = t.create(3322, Conversation.ConversationType.CHAT, 3321L);
        for (String s : new String[]{"a", "b", "c"}) {
            t.say(3322, cid, s);
        }
        Conversation chat = t.conversation(cid);
        ImTestSupport.waitFor(() -> newest(chat, 3, t).size() == 3);
        List<Message> all = newest(chat, 3, t);
        Message a = all.get(0);
        Message c = all.get(2);

        a.updateExtension(Collections.singletonMap("k", "v"));
        // 1L << 33 is 8589934592, which does not fit in 32 bits, so the checks show that the
        // private tag survives as a full long, both locally and as the memberTag on the server.
        a.updatePrivateTag(1L << 33);
        a.updateLocalExtras(Collections.singletonMap("l", "x"));
        ImTestSupport.waitFor(() -> {
            Message m = newest(chat, 3, t).get(0);
            return "v".equals(m.extension("k")) && m.privateTag() == 1L << 33 && "x".equals(m.localExtras().get("l"));
        });
        Got<MessageModel> onServer = new Got<MessageModel>();
        t.as(3321, IDLMessageService.class).getMessageById(a.messageId(), onServer);
        assertEquals(Long.valueOf(1L << 33), onServer.value.baseMessage.memberTag);

        // Changes made directly on the server, first to the extension and then to the member tag,
        // must reach the client's local copy of c.
        t.as(3322, IDLMessageService.class).updateExtension(c.messageId(), Collections.singletonMap("k", "w"), new Got<Void>());
        ImTestSupport.waitFor(() -> "w".equals(newest(chat, 1, t).get(0).extension("k")));
        t.as(3321, IDLMessageService.class).updateMemberTag(Collections.singletonList(3321L), c.messageId(), 3L,
                new Got<Void>());
        ImTestSupport.waitFor(() -> newest(chat, 1, t).get(0).privateTag() == 3L);

        Result<Integer> offset = new Result<Integer>();
        // a and c are two messages apart, a, b, c. Only the size of the offset is checked, not its
        // sign.
        a.compareOffset(c, null, offset);
        assertEquals(2, Math.abs(t.call(offset)));
        Result<Message> second = new Result<Message>();
        // Taking offset 1 from a toward newer messages gives b.
        a.getOffsetMessage(1, null, true, second);
        assertEquals("b", ChatTestSupport.text(t.call(second)));
        Result<Message> byId = new Result<Message>();
        chat.getMessage(c.messageId(), byId);
        assertEquals(Arrays.asList("c"), Arrays.asList(ChatTestSupport.text(t.call(byId))));
    }
}
