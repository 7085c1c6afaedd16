/*
 * Holds per-conversation settings keyed by conversationId: a sort value, a hidden flag and a
 * notification setting. decode assigns by field id.
 */
package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

public final class ConversationPrivateModel implements Marshal {
	@FieldId(1)
	public String conversationId;

	@FieldId(2)
	public Long sort;

	@FieldId(3)
	public Boolean hide;

	@FieldId(4)
	public Integer notificationOff;

	@Override
	public void decode(int fieldId, Object value) {
		switch (fieldId) {
		case 1:
			this.conversationId = (java.lang.String) value;
			break;
		case 2:
			this.sort = (java.lang.Long) value;
			break;
		case 3:
			this.hide = (java.lang.Boolean) value;
			break;
		case 4:
			// An Integer rather than a Boolean, so more than two values can arrive.
			this.notificationOff = (java.lang.Integer) value;
			break;
		}
	}
}
