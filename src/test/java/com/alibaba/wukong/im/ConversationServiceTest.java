/*
 * Drives ConversationService through ChatTestSupport. A group made by another user before sign-in
 * is listed after login with its members, unread count and latest message. A single chat is
 * created and found again by its peer. Unread counts are raised and reset, and a later message is
 * pulled in by sync. The second test checks that server refusals reach the caller's Result as
 * error codes.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.im.ImTestSupport.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConversationServiceTest {

    @Test
    public void singleChatsAndGroupsAreCreatedListedAndCounted() throws Exception {
        ChatTestSupport t = new ChatTestSupport(3101, 3102, 3103);
        String team = t.create(3102, Conversation.ConversationType.GROUP, 3101L, 3103L);
        // Sent before login, so after sign-in the group arrives through the listing with this
        // message counted as one unread.
        t.say(3102, team, "before sign-in");
        t.login();

        Result<List<Conversation>> list = new Result<List<Conversation>>();
        t.conversations.listConversations(list, 0, 10);
        // The group is the only conversation so far, so it heads the list.
        assertEquals(team, t.call(list).get(0).conversationId());
        Conversation group = t.conversation(team);
        assertEquals(3, group.totalMembers());
        assertEquals(1, group.unreadMessageCount());
        assertEquals("before sign-in", ChatTestSupport.text(group.latestMessage()));

        ChatTestSupport.Added listener = new ChatTestSupport.Added();
        t.conversations.addConversationListener(listener);
        Result<Conversation> single = new Result<Conversation>();
        t.conversations.createConversation(single, null, null, t.builder.buildTextMessage("hi"),
                Conversation.ConversationType.CHAT, 0L, Collections.singletonMap("k", "v"), 3102L);
        Conversation chat = t.call(single);
        // The single chat id is the two open ids joined by a colon, here "3101:3102".
        assertEquals("3101:3102", chat.conversationId());
        assertEquals(Conversation.ConversationType.CHAT, chat.type());
        assertEquals("hi", ChatTestSupport.text(chat.latestMessage()));
        // Creating the chat posts it to added listeners before createConversation answers, so the
        // id is already recorded.
        assertTrue(listener.ids.contains(chat.conversationId()));
        t.conversations.removeConversationListener(listener);
        assertEquals(3102L, chat.getOtherOpenId());
        Result<Conversation> again = new Result<Conversation>();
        // Creating a chat with the same peer again answers the existing conversation rather than a
        // new one.
        t.conversations.createConversation(again, null, null, null, Conversation.ConversationType.CHAT, 3102L);
        assertEquals(chat.conversationId(), t.call(again).conversationId());

        // 2 added to the chat plus the group's 1 unread gives the total of 3 awaited below.
        chat.addUnreadCount(2);
        ImTestSupport.waitFor(() -> {
            Result<Integer> unread = new Result<Integer>();
            t.conversations.getTotalUnreadCount(unread, true);
            return t.call(unread) == 3;
        });
        group.resetUnreadCount();
        ImTestSupport.waitFor(() -> t.conversation(team).unreadMessageCount() == 0);
        t.conversations.resetAllUnreadCount();
        ImTestSupport.waitFor(() -> t.conversation(chat.conversationId()).unreadMessageCount() == 0);

        t.say(3103, team, "again");
        // sync pulls the message sent by 3103 after the resets, and the group's unread count still
        // reads 0.
        group.sync();
        ImTestSupport.waitFor(() -> "again".equals(ChatTestSupport.text(t.conversation(team).latestMessage())));
        assertEquals(0, t.conversation(team).unreadMessageCount());
    }

    private static String code(Result<?> r) throws Exception {
        // The outcome text starts with the error code, e.g. "404 ..." gives "404". A plain "ok"
        // comes back unchanged.
        return r.await().outcome.split(" ")[0];
    }

    @Test
    public void refusalsReachTheCaller() throws Exception {
        ChatTestSupport t = new ChatTestSupport(3111, 3112, 3113).login();
        Result<Conversation> unknown = new Result<Conversation>();
        t.conversations.getConversation(unknown, "g99999");
        assertEquals("404", code(unknown));
        String theirs = t.create(3112, Conversation.ConversationType.GROUP, 3113L);
        Result<List<Member>> members = new Result<List<Member>>();
        // 3111 is not in the group 3112 made with 3113, so listing its members is refused.
        t.conversations.listMembers(members, theirs, 0, 10);
        assertEquals("403", code(members));
        Result<Conversation> single = new Result<Conversation>();
        t.conversations.createConversation(single, null, null, null, Conversation.ConversationType.CHAT, 3112L, 3113L);
        // A single chat given two peers is refused.
        assertEquals("400", code(single));
        Result<List<Conversation>> list = new Result<List<Conversation>>();
        // A negative start offset ends in code 101002.
        t.conversations.listConversations(list, -1, 10);
        assertEquals("101002", code(list));
    }
}
