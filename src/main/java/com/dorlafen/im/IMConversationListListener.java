package com.dorlafen.im;

import com.alibaba.wukong.im.Conversation;

/**
 * Callbacks reporting unread state, whether conversations exist, and each incoming message's
 * conversation.
 */
public interface IMConversationListListener
{
	void hasNewMessage();
	void hasNoneMessage();
	void hasConversation(boolean has);
	void notification(Conversation c);
}
