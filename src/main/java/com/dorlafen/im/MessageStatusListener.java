/*
 * Callbacks through which MessageListView reports message state, login results, kick-outs and
 * incoming conversations.
 */
package com.dorlafen.im;

import com.alibaba.wukong.im.Conversation;

public interface MessageStatusListener {
	public void hasNewMessage();
	public void hasNoneMessage();
	public void loginResult(boolean isSuccess, String reason);
	public void kickout();
	public void notification(Conversation c);
}
