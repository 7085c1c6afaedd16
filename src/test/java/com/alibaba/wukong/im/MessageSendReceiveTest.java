/*
 * Drives a signed-in client through ChatTestSupport against the test server to check how messages
 * are sent, received and paged. Each test creates conversations with server-side calls made as
 * another user (t.create, t.say, t.as), then watches the client through listeners, its local
 * conversation objects and polling with ImTestSupport.waitFor. Several tests drop and restore the
 * server connection to check what a failed send does and what is fetched again after reconnecting.
 * Each test uses its own user ids, so state that one test leaves on the server does not reach
 * another.
 */
package com.alibaba.wukong.im;

import android.os.Looper;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.im.ChatTestSupport.Got;
import com.alibaba.wukong.im.ImTestSupport.Result;
import com.alibaba.wukong.im.base.IMService;
import com.alibaba.wukong.idl.im.client.IDLConversationService;
import com.alibaba.wukong.idl.im.client.IDLMessageService;
import com.alibaba.wukong.idl.im.client.IDLSendService;
import com.alibaba.wukong.idl.im.models.AttachmentModel;
import com.alibaba.wukong.idl.im.models.ContentModel;
import com.alibaba.wukong.idl.im.models.ForwardMessageModel;
import com.alibaba.wukong.idl.im.models.SendMessageModel;
import com.alibaba.wukong.idl.im.models.SendResultModel;
import com.alibaba.wukong.idl.im.models.MessageModel;
import com.laiwang.protocol.media.MediaIdManager;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageSendReceiveTest {

    /** Records what the message listeners hear, as "type:text". */
    static List<String> listen(ChatTestSupport t) {
        // The list is thread-safe, so the test thread can poll it with waitFor while listener
        // callbacks append to it. Entries look like "NORMAL:text" or "RECONNECT:text", depending
        // on how the message arrived.
        final List<String> heard = new CopyOnWriteArrayList<String>();
        t.messages.addMessageListener(new MessageListener() {
            @Override
            public void onAdded(List<Message> messages, DataType type) {
                for (Message m : messages) {
                    heard.add(type + ":" + ChatTestSupport.text(m));
                }
            }

            @Override
            public void onRemoved(List<Message> messages) {
            }

            @Override
            public void onChanged(List<Message> messages) {
            }
        });
        return heard;
    }

    @Test
    public void aTextIsStoredThenSentAndAFailedSendIsMarked() throws Exception {
        // User 3201 signs in, and 3202 is the only other member of the chat it creates.
        ChatTestSupport t = new ChatTestSupport(3201, 3202).login();
        Result<Conversation> created = new Result<Conversation>();
        t.conversations.createConversation(created, null, null, null, Conversation.ConversationType.CHAT, 3202L);
        Conversation chat = t.call(created);

        Message hello = t.builder.buildTextMessage("hello");
        // A message that has only been built has no server id yet; sending gives it a positive
        // one.
        assertTrue(hello.messageId() <= 0);
        Result<Message> sent = new Result<Message>();
        hello.sendTo(chat, sent);
        Message done = t.call(sent);
        assertTrue(done.messageId() > 0);
        assertEquals(Message.MessageStatus.SENT, done.status());
        // A successful send also makes the message the conversation's latest one locally, and the
        // server returns it to the other member.
        assertEquals(done.messageId(), t.conversation(chat.conversationId()).latestMessage().messageId());
        Got<List<MessageModel>> seen = new Got<List<MessageModel>>();
        t.as(3202, IDLMessageService.class).listMessages(chat.conversationId(), false, Long.MAX_VALUE, 10, seen);
        assertEquals("hello", seen.value.get(0).baseMessage.content.textContent.text);

        // With the server disconnected, the send ends with an outcome other than "ok", and the
        // message itself is left in OFFLINE status.
        t.server.disconnect();
        Message lost = t.builder.buildTextMessage("lost");
        Result<Message> failed = new Result<Message>();
        lost.sendTo(chat, failed);
        assertTrue(failed.await().outcome != null && !"ok".equals(failed.outcome));
        assertEquals(Message.MessageStatus.OFFLINE, lost.status());
        // The connection is restored and confirmed before the test ends.
        t.server.connect();
        ImTestSupport.waitFor(() -> ConnectionStatus.isConnected());
    }

    @Test
    public void pushedMessagesReachKnownAndNewConversationsAndMissedOnesComeAfterReconnect() throws Exception {
        ChatTestSupport t = new ChatTestSupport(3211, 3212, 3213).login();
        List<String> heard = listen(t);
        // The conversation is created on the server by 3212 and then loaded locally, so the next
        // push reaches a conversation the client already holds.
        String known = t.create(3212, Conversation.ConversationType.CHAT, 3211L);
        t.conversation(known);
        t.say(3212, known, "to a known one");
        ImTestSupport.waitFor(() -> heard.contains("NORMAL:to a known one"));
        ImTestSupport.waitFor(() -> t.conversation(known).latestMessage() != null
                && "to a known one".equals(ChatTestSupport.text(t.conversation(known).latestMessage())));

        // This group was never loaded locally, so the pushed message must also bring in the
        // conversation and its title.
        String fresh = t.create(3213, Conversation.ConversationType.GROUP, 3211L);
        t.say(3213, fresh, "to a new one");
        ImTestSupport.waitFor(() -> heard.contains("NORMAL:to a new one"));
        assertEquals("t3213", t.conversation(fresh).title());

        // The message and the rename made while disconnected reach the client only after
        // reconnecting. The message is reported as RECONNECT rather than NORMAL.
        t.server.disconnect();
        ImTestSupport.waitFor(() -> !ConnectionStatus.isConnected());
        t.say(3212, known, "while away");
        t.as(3213, IDLConversationService.class).updateTitle(fresh, "renamed away", null, new Got<Void>());
        t.server.connect();
        ImTestSupport.waitFor(() -> heard.contains("RECONNECT:while away"));
        ImTestSupport.waitFor(() -> t.conversation(known).latestMessage() != null
                && "while away".equals(ChatTestSupport.text(t.conversation(known).latestMessage())));
        ImTestSupport.waitFor(() -> "renamed away".equals(t.conversation(fresh).title()));
    }

    @Test
    public void aRemovedConversationThatAMissedMessageBringsBackIsAddedOnce() throws Exception {
        // users no other test has: the conversation is new on the server, so its creation is pushed
        ChatTestSupport t = new ChatTestSupport(3261, 3262).login();
        String cid = t.create(3262, Conversation.ConversationType.CHAT, 3261L);
        // Removing the conversation locally leaves it in HIDE status rather than deleting it, so
        // the missed message later has a local record to bring back.
        t.pushed(cid).remove();
        ImTestSupport.waitFor(() -> t.conversation(cid).status() == Conversation.ConversationStatus.HIDE);
        // The listener is added only after the removal, so its ids list holds only what the
        // reconnect adds.
        ChatTestSupport.Added listener = new ChatTestSupport.Added();
        t.conversations.addConversationListener(listener);
        t.server.disconnect();
        ImTestSupport.waitFor(() -> !ConnectionStatus.isConnected());
        t.say(3262, cid, "while away");
        t.server.connect();
        ImTestSupport.waitFor(() -> t.conversation(cid).status() == Conversation.ConversationStatus.NORMAL
                && "while away".equals(ChatTestSupport.text(t.conversation(cid).latestMessage())));
        // The sleep and the main-looper flush let any late or duplicate notification arrive before
        // the list is checked for exactly one id.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        t.conversations.removeConversationListener(listener);
        assertEquals(Collections.singletonList(cid), listener.ids);
    }

    @Test
    public void historyComesFromTheStoreThenFromTheServer() throws Exception {
        ChatTestSupport t = new ChatTestSupport(3221, 3222);
        // All 25 messages are said before login, so the client learns of them only through the
        // sync at sign-in.
        String cid = t.create(3222, Conversation.ConversationType.CHAT, 3221L);
        for (int i = 1; i <= 25; i++) {
            t.say(3222, cid, "m" + i);
        }
        t.login();
        // After login the store holds 20 of the 25 messages, m6 to m25. The rest must come from
        // the server later.
        ImTestSupport.waitFor(() -> {
            Result<List<Message>> stored = new Result<List<Message>>();
            t.conversation(cid).listPreviousLocalMessages(null, 0, 25, stored);
            return t.call(stored).size() == 20;
        });
        Conversation chat = t.conversation(cid);

        Result<List<Message>> newest = new Result<List<Message>>();
        // Pages come back oldest first. The newest 10 are m16 to m25, so page.get(0) is m16.
        chat.listPreviousMessages(null, 10, newest);
        List<Message> page = t.call(newest);
        assertEquals("m16", ChatTestSupport.text(page.get(0)));
        Result<List<Message>> local = new Result<List<Message>>();
        // The 10 before m16 are m6 to m15, all of them already in the store.
        chat.listPreviousMessages(page.get(0), 10, local);
        List<Message> older = t.call(local);
        assertEquals("m6", ChatTestSupport.text(older.get(0)));
        Result<List<Message>> remote = new Result<List<Message>>();
        // Nothing older than m6 is stored, so this page comes from the server and holds only what
        // exists: m1 to m5.
        chat.listPreviousMessages(older.get(0), 10, remote);
        List<Message> oldest = t.call(remote);
        assertEquals(5, oldest.size());
        assertEquals("m1", ChatTestSupport.text(oldest.get(0)));
        Result<List<Message>> next = new Result<List<Message>>();
        // Paging forward from m5 starts at m6, so the cursor message itself is left out.
        chat.listNextMessages(oldest.get(4), 2, next);
        assertEquals("m6", ChatTestSupport.text(t.call(next).get(0)));
        Result<List<Message>> before = new Result<List<Message>>();
        // The expected m12 is what skipping one message before m16 and then taking three gives:
        // m12, m13 and m14.
        chat.listPreviousLocalMessages(page.get(0), 1, 3, before);
        assertEquals("m12", ChatTestSupport.text(t.call(before).get(0)));
        Result<List<Message>> after = new Result<List<Message>>();
        // Forward from m1 with no skip starts at m2, again without the cursor. This also shows
        // that m1 to m5 are now stored locally.
        chat.listNextLocalMessages(oldest.get(0), 0, 2, after);
        assertEquals("m2", ChatTestSupport.text(t.call(after).get(0)));

        Result<List<Message>> withCursor = new Result<List<Message>>();
        // With the extra true argument, the cursor m16 is part of the result.
        chat.listPreviousLocalMessages(page.get(0), 0, 1, true, withCursor);
        assertEquals("m16", ChatTestSupport.text(t.call(withCursor).get(0)));
        Result<List<Message>> until = new Result<List<Message>>();
        // The time bound is m2's own createdAt, and m2 is still returned, both paging backward
        // here and forward on the next call.
        chat.listPreviousLocalMessages(null, 0, 1, oldest.get(1).createdAt(), until);
        assertEquals("m2", ChatTestSupport.text(t.call(until).get(0)));
        Result<List<Message>> since = new Result<List<Message>>();
        chat.listNextLocalMessages(null, 0, 1, oldest.get(1).createdAt(), since);
        assertEquals("m2", ChatTestSupport.text(t.call(since).get(0)));
        Result<List<Message>> fromCursor = new Result<List<Message>>();
        // page.get(9) is m25. Including the cursor is the only way a forward page from the newest
        // message can return anything.
        chat.listNextLocalMessages(page.get(9), 0, 2, true, fromCursor);
        assertEquals("m25", ChatTestSupport.text(t.call(fromCursor).get(0)));
    }

    @Test
    public void aPageAnsweredAfterItsLocalTimeoutIsReportedOnce() throws Exception {
        ChatTestSupport t = new ChatTestSupport(3241, 3242).login();
        String cid = t.create(3242, Conversation.ConversationType.CHAT, 3241L);
        t.say(3242, cid, "late");
        final List<String> heard = new CopyOnWriteArrayList<String>();
        // Each outcome is recorded, so the test can check that the timed-out request is reported
        // exactly once, as a code and never as a later success.
        Callback<List<MessageImpl>> page = new Callback<List<MessageImpl>>() {
            @Override
            public void onSuccess(List<MessageImpl> data) {
                heard.add("ok");
            }

            @Override
            public void onException(String code, String reason) {
                heard.add(code);
            }

            @Override
            public void onProgress(List<MessageImpl> data, int progress) {
            }
        };
        // the server is busy until the page's 5 s have passed
        synchronized (t.server) {
            // Holding the server's monitor keeps it from answering. Advancing the main looper by 6
            // s passes the page's 5 s limit while the request is still unanswered.
            IMService.getInstance().getMessageRpc().listMessages2(cid, null, false, 10, page);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        }
        Result<List<MessageImpl>> next = new Result<List<MessageImpl>>();
        // Once the lock is released, a fresh request succeeds with the single message. By then the
        // late reply to the first request has had its chance to reach the first callback again.
        IMService.getInstance().getMessageRpc().listMessages2(cid, null, false, 10, next);
        assertEquals(1, t.call(next).size());
        assertEquals(Arrays.asList("408"), heard);
    }

    /**
     * The client creates received messages as this type once it is set as the message proxy. The
     * static counter counts every creation and is never reset, which is why only a lower bound is
     * checked.
     */
    static class Counted extends ExtendedMessage {
        static int created;

        @Override
        public void onCreateMessage() {
            created++;
        }
    }

    @Test
    public void everyKindOfContentGoesOutAsBuiltAndComesBackTheSame() throws Exception {
        ChatTestSupport t = new ChatTestSupport(3231, 3232).login();
        String cid = t.create(3232, Conversation.ConversationType.CHAT, 3231L);
        Conversation chat = t.conversation(cid);
        final List<Message> back = new CopyOnWriteArrayList<Message>();
        MessageListener listener = new MessageListener() {
            @Override
            public void onAdded(List<Message> messages, DataType type) {
                for (Message m : messages) {
                    if (m.senderId() == 3232L) {
                        back.add(m);
                    }
                }
            }

            @Override
            public void onRemoved(List<Message> messages) {
            }

            @Override
            public void onChanged(List<Message> messages) {
            }
        };
        // The message mentions 3231 under the name "me" and carries tag 5 and the extension e=1.
        // All of these are read back below.
        Message at = t.builder.appendAttributes(t.builder.buildTextMessage("hi", Collections.singletonMap(3231L, "me")),
                5L, Collections.singletonMap("e", "1"));
        // The five messages are a mention, a template text with tag 42, a linked message, a custom
        // message with one part, and a message built from another message's content.
        Message[] built = {at,
                t.builder.appendAttributes(t.builder.buildTextMessage("tpl", "t1", Arrays.asList("x")), 42),
                t.builder.buildLinkedMessage("http://127.0.0.1/l", "title", "text", "http://127.0.0.1/p",
                        Collections.singletonMap("x", "y")),
                t.builder.buildCustomMessage(201, Arrays.asList(t.builder.buildCustomMessageContent(201, 202,
                        "http://127.0.0.1/c", 5, Collections.singletonMap("k", "v")))),
                t.builder.buildMessage(t.builder.buildTextMessage("plain").messageContent())};
        // The proxy is set before the listener, so every received copy is created as Counted.
        t.messages.setMessageProxy(Counted::new);
        t.messages.addMessageListener(listener);
        for (Message m : built) {
            Result<Message> sent = new Result<Message>();
            m.sendTo(chat, sent);
            t.call(sent);
            ForwardMessageModel copy = new ForwardMessageModel();
            copy.messageId = m.messageId();
            copy.toConversationId = cid;
            // After each send, 3232 forwards the message back into the same chat. The listener
            // keeps only messages from 3232, so it collects exactly these five copies.
            t.as(3232, IDLSendService.class).forward(copy, new Got<SendResultModel>());
        }
        ImTestSupport.waitFor(() -> back.size() == 5);
        t.messages.removeMessageListener(listener);
        t.messages.setMessageProxy(null);

        assertEquals(3231L, at.senderId());
        assertEquals(5L, at.tag());
        assertEquals("1", at.extension("e"));
        // The chat has two members, and the sender has not read its own message as a receiver, so
        // not all receivers have read it.
        assertEquals(2, at.receiverCount());
        assertFalse(at.allReceiversRead());
        assertEquals(cid, at.conversation().conversationId());
        assertEquals(Message.MessageType.COMMON, at.messageType());
        assertEquals(Message.CreatorType.SELF, at.creatorType());
        assertTrue(at.createdAt() > 0);
        Map<String, Message> got = new HashMap<String, Message>();
        // Received copies are keyed by ChatTestSupport.text. The linked and custom messages appear
        // under "type 102" and "type 201" rather than under any text.
        for (Message m : back) {
            got.put(ChatTestSupport.text(m), m);
        }
        Message hi = got.get("hi");
        assertTrue(hi instanceof Counted && Counted.created >= 5);
        assertTrue(hi.isAt());
        assertEquals("me", hi.atOpenIds().get(3231L));
        assertEquals("t1", ((MessageContent.TextContent) got.get("tpl").messageContent()).templateId());
        MessageContent.LinkedContent linked = (MessageContent.LinkedContent) got.get("type 102").messageContent();
        assertEquals("title", linked.title());
        assertEquals("y", linked.extension().get("x"));
        MessageContent.CustomMessageContent part = (MessageContent.CustomMessageContent)
                ((MessageContent.MultiMessageContent) got.get("type 201").messageContent()).contents().get(0);
        assertEquals(202, part.customType());
        assertTrue(got.containsKey("plain"));
    }

    @Test
    public void aCustomPartHoldingAMediaIdArrivesAsItsAddress() throws Exception {
        ChatTestSupport t = new ChatTestSupport(3251, 3252).login();
        // With a default media domain set, a custom part whose url is the media id "@c1" should
        // arrive as the domain followed by "c1".
        MediaIdManager.setDefaultDomain("http://media.example/media/", "http://media.example/media/");
        String cid = t.create(3252, Conversation.ConversationType.CHAT, 3251L);
        t.conversation(cid);
        AttachmentModel part = new AttachmentModel();
        part.type = 202;
        part.url = "@c1";
        // The message is sent as raw models straight to the send service, with content type 201
        // and an attachment of type 202, so the client's builder is not involved.
        SendMessageModel send = new SendMessageModel();
        send.conversationId = cid;
        send.type = 1;
        send.content = new ContentModel();
        send.content.contentType = 201;
        send.content.attachments = Arrays.asList(part);
        Got<SendResultModel> result = new Got<SendResultModel>();
        t.as(3252, IDLSendService.class).send(send, result);
        // The wait ends only when the latest message is the one the server confirmed, so the
        // content read next belongs to that send.
        ImTestSupport.waitFor(() -> t.conversation(cid).latestMessage() != null
                && t.conversation(cid).latestMessage().messageId() == result.value.messageId);
        MessageContent.CustomMessageContent got = (MessageContent.CustomMessageContent)
                ((MessageContent.MultiMessageContent) t.conversation(cid).latestMessage().messageContent()).contents().get(0);
        assertEquals("http://media.example/media/c1", got.url());
    }
}
