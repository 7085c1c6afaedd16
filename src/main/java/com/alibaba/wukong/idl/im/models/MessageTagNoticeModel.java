/*
 * Carries a member tag and member extension for one message, named by conversation id and message
 * id; decode assigns by field id.
 */
package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

import java.util.Map;

public final class MessageTagNoticeModel implements Marshal {
	@FieldId(1)
	public String conversationId;

	@FieldId(2)
	public Long messageId;

	@FieldId(3)
	public Long memberTag;

	@FieldId(4)
	public Map<String, String> memberExtension;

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
			this.memberTag = (java.lang.Long) value;
			break;
		case 4:
			// Unchecked Map cast; entry types are checked only when read.
			this.memberExtension = (java.util.Map) value;
			break;
		}
	}
}
