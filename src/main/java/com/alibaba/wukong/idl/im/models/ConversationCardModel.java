/*
 * Pairs a conversation's base data with an open id and whether that account is a member; decode
 * assigns by field id.
 */
package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

public final class ConversationCardModel implements Marshal {
	@FieldId(1)
	public BaseConversationModel baseConversation;

	@FieldId(2)
	public Long openId;

	@FieldId(3)
	public Boolean isMember;

	@Override
	public void decode(int fieldId, Object value) {
		switch (fieldId) {
		case 1:
			this.baseConversation = (BaseConversationModel) value;
			break;
		case 2:
			this.openId = (java.lang.Long) value;
			break;
		case 3:
			// Boxed, so it is null when never sent, and unboxing it then throws.
			this.isMember = (java.lang.Boolean) value;
			break;
		}
	}
}
