package com.alibaba.wukong.im;

/**
 * Each message callback gets the message's string id and its conversation id.
 */
public interface ConversationEventListener {
    void onConversationRead(long convId, long createdAt);
    void onMessageSent(String msgId, long convId);
    void onMessageReceived(String msgId, long convId);
    void onMessageDeleted(String msgId, long convId);
    void onMessageRecalled(String msgId, long convId);
}
