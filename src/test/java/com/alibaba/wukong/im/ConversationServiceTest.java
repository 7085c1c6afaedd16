package com.alibaba.wukong.im;

import com.alibaba.wukong.im.ImTestSupport.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConversationServiceTest {

    @Test
    public void singleChatsAndGroupsAreCreatedListedAndCounted() throws Exception {
        ChatTestSupport t = new ChatTestSupport(3101, 3102, 3103);
        String team = t.create(3102, Conversation.ConversationType.GROUP, 3101L, 3103L);
        t.say(3102, team, "before sign-in");
        t.login();

        Result<List<Conversation>> list = new Result<List<Conversation>>();
        t.conversations.listConversations(list, 0, 10);
        assertEquals(team, t.call(list).get(0).conversationId());
        Conversation group = t.conversation(team);
        assertEquals(3, group.totalMembers());
        assertEquals(1, group.unreadMessageCount());
        assertEquals("before sign-in", ChatTestSupport.text(group.latestMessage()));

        Result<Conversation> single = new Result<Conversation>();
        t.conversations.createConversation(single, null, null, null, Conversation.ConversationType.CHAT, 3102L);
        Conversation chat = t.call(single);
        assertEquals("3101:3102", chat.conversationId());
        assertEquals(3102L, chat.getOtherOpenId());
        Result<Conversation> again = new Result<Conversation>();
        t.conversations.createConversation(again, null, null, null, Conversation.ConversationType.CHAT, 3102L);
        assertEquals(chat.conversationId(), t.call(again).conversationId());

        chat.addUnreadCount(2);
        Result<Integer> unread = new Result<Integer>();
        t.conversations.getTotalUnreadCount(unread, true);
        assertEquals(3, (int) t.call(unread));
    }
}
