/*
 * Read-only result of resolving a group code, exposed through three getters.
 */
package com.alibaba.wukong.im;

/**
 * What a group code resolves to: the conversation, its owner and whether the caller is a member.
 */
public interface ConversationCard {

    public Conversation getConversation();

    public long getOwnerId();

    public boolean isMember();
}
