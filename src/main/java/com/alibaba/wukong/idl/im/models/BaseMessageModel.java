/*
 * Holds a message's core data: ids, type, creator, time, sender as OpenIdExModel, content, tags
 * and extension maps. MessageModel wraps it together with read statuses. decode sets the field
 * whose FieldId matches and ignores other ids.
 */
package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

import java.util.Map;

public final class BaseMessageModel implements Marshal {
	@FieldId(1)
	public Long messageId;

	@FieldId(2)
	public String conversationId;

	@FieldId(3)
	public Integer type;

	@FieldId(4)
	public Integer creatorType;

	@FieldId(5)
	public Long createdAt;

	@FieldId(6)
	public OpenIdExModel openIdEx;

	@FieldId(7)
	public ContentModel content;

	@FieldId(8)
	public Long tag;

	@FieldId(9)
	public Map<String, String> extension;

	@FieldId(10)
	public Long memberTag;

	@FieldId(11)
	public Map<String, String> memberExtension;

	@Override
	public void decode(int fieldId, Object value) {
		switch (fieldId) {
		case 1:
			this.messageId = (java.lang.Long) value;
			break;
		case 2:
			this.conversationId = (java.lang.String) value;
			break;
		case 3:
			this.type = (java.lang.Integer) value;
			break;
		case 4:
			this.creatorType = (java.lang.Integer) value;
			break;
		case 5:
			this.createdAt = (java.lang.Long) value;
			break;
		case 6:
			// Nested models must arrive already decoded; a value of another class throws
			// ClassCastException.
			this.openIdEx = (OpenIdExModel) value;
			break;
		case 7:
			this.content = (ContentModel) value;
			break;
		case 8:
			this.tag = (java.lang.Long) value;
			break;
		case 9:
			// The unchecked Map casts here and at id 11 defer any entry type mismatch to the first
			// read.
			this.extension = (java.util.Map) value;
			break;
		case 10:
			this.memberTag = (java.lang.Long) value;
			break;
		case 11:
			this.memberExtension = (java.util.Map) value;
			break;
		}
	}
}
