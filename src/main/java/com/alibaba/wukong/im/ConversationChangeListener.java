package com.alibaba.wukong.im;

import java.util.List;

/**
 * Every callback takes a list, so one call can report the same kind of change for several
 * conversations at once.
 */
public interface ConversationChangeListener {

    /**
     * The conversation title changed.
     *
     * @param conversations The changed conversations.
     */
    void onTitleChanged(List<Conversation> conversations);

    /**
     * The conversation icon changed.
     *
     * @param conversations The changed conversations.
     */
    void onIconChanged(List<Conversation> conversations);

    /**
     * The conversation member count changed.
     *
     * @param conversations The changed conversations.
     */
    void onMemberCountChanged(List<Conversation> conversations);

    /**
     * The conversation unread count changed.
     *
     * @param conversations The changed conversations.
     */
    void onUnreadCountChanged(List<Conversation> conversations);

    /**
     * The conversation draft changed.
     *
     * @param conversations The changed conversations.
     */
    void onDraftChanged(List<Conversation> conversations);

    /**
     * The latest message in conversation changed.
     *
     * @param conversations The changed conversations.
     */
    void onLatestMessageChanged(List<Conversation> conversations);

    /**
     * The conversation top state changed.
     *
     * @param conversations The changed conversations.
     */
    void onTopChanged(List<Conversation> conversations);

    /**
     * The conversation at me status changed.
     *
     * @param conversations The changed conversations.
     */
    void onAtMeStatusChanged(List<Conversation> conversations);
    
    /**
     * The conversation status changed.
     *
     * @param conversations The changed conversations.
     */
    void onStatusChanged(List<Conversation> conversations);

    /**
     * The conversation extension changed.
     *
     * @param conversations The changed conversations.
     */
    void onExtensionChanged(List<Conversation> conversations);

    /**
     * The conversation local extras changed.
     *
     * @param conversations The changed conversations.
     */
    void onLocalExtrasChanged(List<Conversation> conversations);

    /**
     * The conversation tag changed.
     *
     * @param conversations The changed conversations.
     */
    void onTagChanged(List<Conversation> conversations);

    /**
     * The conversation notifications changed.
     *
     * @param conversations The changed conversations.
     */
    void onNotificationChanged(List<Conversation> conversations);
}
