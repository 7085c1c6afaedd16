/*
 * Identifies one message by conversation id and message id, plus an extension map; decode fills
 * these from field ids 1 to 3, and any field not delivered stays null.
 */
package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

import java.util.Map;

public final class MessageNoticeModel implements Marshal {
	@FieldId(1)
	public String conversationId;

	@FieldId(2)
	public Long messageId;

	@FieldId(3)
	public Map<String, String> extension;

	@Override
	public void decode(int fieldId, Object value) {
		switch (fieldId) {
		case 1:
			this.conversationId = (java.lang.String) value;
			break;
		case 2:
			this.messageId = (java.lang.Long) value;
			break;
		case 3:
			this.extension = (java.util.Map) value;
			break;
		}
	}
}
