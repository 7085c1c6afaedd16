package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;

import java.util.List;
import java.util.Map;

/**
 * The conversation service.
 * This interface provides functions for creating and obtaining {@link Conversation} objects.
 * {@link Conversation} supports single chat and group chat.
 */
public interface ConversationService {

    /**
     * List conversations starting at {@code pos}, count no more than {@code limit}.
     * @param callback
     * @param pos
     * @param limit
     */
    public void listConversations(Callback<java.util.List<Conversation>> callback,
            int pos, int limit);

    /**
     * Finds a conversation with the given conversation ID.
     * @param conversationId - the conversation ID you want to find.
     */
    public void getConversation(Callback<Conversation> callback,
            String conversationId);

    /**
     * Gets the total number of unread messages.
     * @param - callback - receives the count
     * @param - includeMuted - whether muted conversations are counted
     */
    public void getTotalUnreadCount(Callback<Integer> callback, boolean includeMuted);

    /**
     * Create a conversation.
     * @param callback
     * @param title - the initial chat title
     * @param icon - the initial chat icon
     * @param message - the specific message for third party
     * @param type - conversation type
     * @param openIds - the openid list of the participants
     * openid is the user identification, which can be obtained by {@link User#openId()}
     */
    public void createConversation(Callback<Conversation> callback,
            String title, String icon, Message message, int type,
            Long... openIds);

    /**
     * Create a conversation.
     * @param callback
     * @param title - the initial chat title
     * @param icon - the initial chat icon
     * @param message - the specific message for third party
     * @param type - conversation type
     *
     * @param tag - conversation tag
     * @param extension - conversation extension
     * @param openIds - the openid list of the participants
     * openid is the user identification, which can be obtained by {@link User#openId()}
     *
     */
    public void createConversation(Callback<Conversation> callback,
            String title, String icon, Message message, int type,
            long tag, Map<String, String> extension, Long... openIds);

    /**
     * Add members to the taget group conversation.
     * @param callback
     * @param conversationId - specify the group chat in which you want to add members
     * @param notifyMessage - message may have extension to be interpret to a
     *                        string to show on the group chat UI when conversation is notified
     * @param openIds - add list of the participants
     * openid is the user identification, which can be obtained by {@link User#openId()}
     */
    public void addMembers(Callback<List<Long>> callback, String conversationId,
            Message notifyMessage, Long... openIds);

    /**
     * Remove members from the taget group conversation.
     * @param callback
     * @param conversationId - specify the group chat in which the member to remove
     * @param notifyMessage - message may have extension to be interpret to a
     * string to show on the group chat UI when conversation is notified
     * @param openIds - the list of the openIds to remove from conversation
     * openid is the user identification, which can be obtained by {@link User#openId()}
     */
    public void removeMembers(Callback<List<Long>> callback,
            String conversationId, Message notifyMessage, Long... openIds);

    /**
     * List the members of the specific group conversation.
     * @param callback
     * @param conversationId - specify the group chat conversation
     * @param pos
     * @param limit
     */
    public void listMembers(Callback<List<Member>> callback,
            String conversationId, int pos, int limit);

    /**
     * Removes some conversations
     * @param callback
     * @param conversationIds - the conversation IDs
     */
    public void removeConversations(Callback<Void> callback,
            String... conversationIds);

    /**
     * Add conversation change listener for receiving events about the changes of
     * conversation objects.
     * @param listener - the listener that receives the change events
     */
    public void addConversationChangeListener(ConversationChangeListener listener);

    /**
     * Remove conversation change listener.
     * @param listener - the listener that receives the change events
     */
    public void removeConversationChangeListener(ConversationChangeListener listener);

    /**
     * Add conversation listener for receiving events about the changes of
     * conversation objects.
     * @param listener - the listener that receives the change events
     */
    public void addConversationListener(ConversationListener listener);

    /**
     * Remove conversation listener.
     * @param listener - the listener that receives the change events
     */
    public void removeConversationListener(ConversationListener listener);

    /**
     * Returns nothing. The CodeInfo passed to the callback carries both the code and its expiry.
     */
    public void getCode(Callback<CodeInfo> callback, String conversationId);

    /**
     * Unlike Conversation.resetUnreadCount, this names no conversation and takes no callback, so
     * the caller gets no completion signal.
     */
    public void resetAllUnreadCount();

    /**
     * Takes a code string. The outcome arrives as a ConversationCard through the callback.
     */
    public void verifyCode(Callback<ConversationCard> callback, String code);
}
