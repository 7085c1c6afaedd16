/*
 * Wraps a conversation's base data with its last message and unread count; decode sets the field
 * matching the id.
 */
package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

public final class ConversationModel implements Marshal {
	@FieldId(1)
	public BaseConversationModel baseConversation;

	@FieldId(2)
	public MessageModel lastMessage;

	@FieldId(3)
	public Integer unreadCount;

	@Override
	public void decode(int fieldId, Object value) {
		switch (fieldId) {
		case 1:
			this.baseConversation = (BaseConversationModel) value;
			break;
		case 2:
			this.lastMessage = (MessageModel) value;
			break;
		case 3:
			// Null when never sent; unboxing it then throws.
			this.unreadCount = (java.lang.Integer) value;
			break;
		}
	}
}
