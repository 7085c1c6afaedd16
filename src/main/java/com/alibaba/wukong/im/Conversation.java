package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The interface {@code Conversation} represents the conversation of
 * the {@link Message} exchanged among the members.
 */
public interface Conversation extends Serializable, Comparable<Conversation> {

    /**
     * Plain int constants, not an enum, so type() can return ints not listed here. SPECIAL is
     * deprecated but keeps the value -1.
     */
    public static class ConversationType {

        /**
         * Unknown conversation type.
         */
        public static final int UNKNOWN = 0;
        /**
         * The conversation is between two users.
         */
        public static final int CHAT = 1;
        /**
         * The conversation among multiple users (group chat).
         */
        public static final int GROUP = 2;

        /**
         * The conversation is special conversation (e.g., system conversation)
         */
        @Deprecated
        public static final int SPECIAL = -1;
    }

    /**
     * Each constant carries a fixed int code. The codes must stay unique, because fromValue
     * returns the first match.
     */
    public enum ConversationStatus {

        NORMAL(0), // normal
        QUIT(1), // quit
        KICKOUT(2), // kickout
        OFFLINE(3), // offline
        HIDE(4); // hidden

        /**
         * Public and also returned by typeValue(); both give the same number.
         */
        public final int value;

        private ConversationStatus(int value) {
            this.value = value;
        }

        public int typeValue() {
            return this.value;
        }

        /**
         * An unknown code does not throw. For example, fromValue(7) returns NORMAL, so an
         * unrecognized status reads as a normal conversation.
         */
        public static ConversationStatus fromValue(int value) {

            for (ConversationStatus status : ConversationStatus.values()) {
                if (status.typeValue() == value) {
                    return status;
                }
            }

            return NORMAL; // default value
        }
    }

    /**
     * Gets the conversation type.
     *
     * Type would be one of the values pre-defined in {@link ConversationType}.
     * @return the conversation type
     * @see ConversationType
     */
    public int type();

    /**
     * Gets the conversation ID. Normally, users do not need to handle this ID.
     * @return the conversation ID
     */
    public String conversationId();

    /**
     * Gets the conversation title
     * Usually it's the name of the other party for chat or the name of the group for group chat.
     * @return the title
     */
    public String title();

    /**
     * Updates the title.
     * @param title - the new title
     * @param message - the indicator message that delivers the updated title to other members in
     * the conversation.
     * @param callback - the callback
     */
    public void updateTitle(String title, Message message, Callback<Void> callback);

    /**
     * Gets the conversation icon.
     * @return the icon media ID
     */
    public String icon();

    /**
     * Updates the conversation icon.
     * @param icon - the new icon media ID in String
     * @param message - the indicator message that delivers the updated icon to other members
     * @param callback - the callback
     */
    public void updateIcon(String icon, Message message, Callback<Void> callback);

    /**
     * Gets the conversation creation time in millisecond (epoch time).
     * @return the creation time
     */
    public long createdAt();

    /**
     * Gets the other part's openid for single chat conversation.
     * @return openid for single chat conversation
     */
    public long getOtherOpenId();

    /**
     * Gets all properties of the conversation.
     * @return a mapping of properties
     */
    public Map<String, String> extension();

    /**
     * Gets a property of the conversation.
     * @param key
     * @return the property value
     */
    public String extension(String key);

    /**
     * Update property of the conversation.
     * @param key and value
     */
    public void updateExtension(String key, String value);

    /**
     * Update properties of the conversation.
     * @param extension
     */
    public void updateExtension(Map<String, String> extension);

    /**
     * Gets all local properties of the conversation.
     * @return a mapping of properties
     */

    public Map<String, String> localExtras();

    /**
     * Gets a private property of the conversation.
     * @param key
     * @return the property value
     */
    public String privateExtension(String key);

    /**
     * Update local properties of the conversation.
     * @param extension
     */
    public void updateLocalExtras(final Map<String, String> extension);

    /**
     * If we have @ me unread, we need display @ me tag.
     * @return true if we have @ me unread, else false.
     */
    public boolean hasUnreadAtMeMessage();

    /**
     * Update At me tag status. Clear the tag if has been read.
     * @param hasAtMe - yes if the tag is shown
     */
    public void updateAtMeStatus(final boolean hasAtMe);
    /**
     * Resets the unread message count to zero in the conversation.
     */
    public void resetUnreadCount();

    /**
     * Adds up the unread message count by count.
     * @param count - the added number
     */
    public void addUnreadCount(int count);

    /**
     * Removes a conversation from the list (only local removing).
     */
    public void remove();

    /**
     * Clears all message histories of the conversation and removes it from the
     * list.
     */
    public void removeAndClearMessage();

    /**
     * Gets the total number of the unread messages.
     * @return the unread message count
     */
    public int unreadMessageCount();

    /**
     * Refers to the number of members in the conversation.
     * @return the number of members
     */
    public int totalMembers();

    /**
     * Gets a message with the given ID.
     * @param messageId - the message ID
     * @param callback - receives the message
     */
    public void getMessage(long messageId, Callback<Message> callback);

    /**
     * Gets the last message.
     * @return the latest message
     */
    public Message latestMessage();

    /**
     * get the last modify time of the conversation.
     * @return last modify time
     */
    public long getLastModify();

    /**
     * top time of conversation
     * @return
     */
    public long getTop();

    /**
     * stay on top
     * @param top
     * @param callback
     */
    public void stayOnTop(boolean top, Callback<Long> callback);

    /**
     * Force synchronization of conversation object.
     */
    public void sync();

    /**
     * Gets the draft message of the conversation.
     * @return the draft text
     */
    public String draftMessage();

    /**
     * Updates the draft of the conversation.
     * @param text - the message text for draft
     */
    public void updateDraftMessage(String text);

    /**
     * Indicate the conversation is active.
     */
    public void updateToVisible();

    /**
     * Quit conversation
     * @param message - the message to send
     * @param callback
     */
    public void quit(Message message, Callback<Void> callback);

    /**
     * Checks whether the conversation is valid.
     * @return validity
     */
    public boolean isValid();

    /**
     * Gets the status of the conversation. The status is pre-defined in {@link ConversationStatus}.
     * @return status
     */
    public ConversationStatus status();

    /**
     * Gets messages from the local database of the conversation.
     *
     * @param message
     * the message from which the listing starts.
     * @param start
     * start is the index of the messages to start fetching, the index is computed from the message indicated by the given message.
     * @param range
     * is the maximum number of messages included in the returned list.
     * @param callback
     */
    public void listNextLocalMessages(final Message message, final int start, final int range, final Callback<List<Message>> callback);

    /**
     * Overload of the listing above that also takes a timestamp. The result arrives only through
     * the callback.
     */
    public void listNextLocalMessages(final Message message, final int start, final int range, final long timestamp, final Callback<List<Message>> callback);

    /**
     * Gets messages from the local database of the conversation.
     *
     * @param message
     * the message from which the listing starts.
     * @param start
     * start is the index of the messages to start fetching, the index is computed from the message indicated by the given message.
     * @param range
     * is the maximum number of messages included in the returned list.
     * @param includeSelf
     * include or not message
     * @param callback
     */
    public void listNextLocalMessages(final Message message, final int start, final int range, final boolean includeSelf, final Callback<List<Message>> callback);

    /**
     * Gets messages from the local database of the conversation.
     *
     * @param message
     * the message from which the listing starts.
     * @param start
     * start is the index of the messages to start fetching, the index is computed from the message indicated by the given message.
     * @param range
     * is the maximum number of messages included in the returned list.
     * @param callback
     */
    public void listPreviousLocalMessages(final Message message, final int start, final int range, final Callback<List<Message>> callback);

    /**
     * Overload of the listing above that also takes a timestamp. The result arrives only through
     * the callback.
     */
    public void listPreviousLocalMessages(final Message message, final int start, final int range, final long timestamp, final Callback<List<Message>> callback);

    /**
     * Gets messages from the local database of the conversation.
     *
     * @param message
     * the message from which the listing starts.
     * @param start
     * start is the index of the messages to start fetching, the index is computed from the message indicated by the given message.
     * @param range
     * is the maximum number of messages included in the returned list.
     * @param includeSelf
     * include or not message
     * @param callback
     */
    public void listPreviousLocalMessages(final Message message, final int start, final int range, final boolean includeSelf, final Callback<List<Message>> callback);

    /**
     * Gets the messages after the given message.
     * @param message the message from which the listing starts
     * @param range is the maximum number of messages included in the returned list.
     * @param callback
     */
    public void listNextMessages(final Message message, final int range, final Callback<List<Message>> callback);

    /**
     * Gets the messages before the given message.
     * @param message the message from which the listing starts
     * @param range is the maximum number of messages included in the returned list.
     * @param callback
     */
    public void listPreviousMessages(final Message message, final int range, final Callback<List<Message>> callback);

    /**
     * update the conversation tag
     * @param tags
     */
    public void updateTag(final long tags);

    /**
     * get tags for conversation
     * @return tag
     */
    public long tag();

    /**
     * 是否开启通知
     */
    public boolean isNotificationEnabled();

    /**
     * 更新开关状态通知
     * @param on
     * @param callback
     */
    public void updateNotification(boolean on, Callback<Void> callback);
}
