/*
 * Holds a conversation record decoded one field at a time: decode receives a numeric field id with
 * its value, and the switch stores the value in the field whose FieldId annotation carries the
 * same number. Ids outside 1 to 12 match no case and are ignored, so any field never delivered
 * stays null.
 */
package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

import java.util.Map;

public final class BaseConversationModel implements Marshal {
	@FieldId(1)
	public String conversationId;

	@FieldId(2)
	public Integer type;

	@FieldId(3)
	public Integer memberCount;

	@FieldId(4)
	public String title;
	
	@FieldId(5)
	public String icon;

	@FieldId(6)
	public Map<String, String> extension;

	@FieldId(7)
	public Long createAt;
	
	@FieldId(8)
    public Map<String, String> memberExtension;

	@FieldId(9)
	public Integer notificationOff;

	@FieldId(10)
	public Long tag;

	@FieldId(11)
	public Long sort;

	@FieldId(12)
	public Integer status;

	@Override
	public void decode(int fieldId, Object value) {

		// Each cast must match the declared field type; a value of another type, such as a Long
		// arriving for id 2, throws ClassCastException.
		switch (fieldId) {

		case 1:
			this.conversationId = (java.lang.String) value;
			break;
		case 2:
			this.type = (java.lang.Integer) value;
			break;
		case 3:
			this.memberCount = (java.lang.Integer) value;
			break;
		case 4:
			this.title = (java.lang.String) value;
			break;
		case 5:
			this.icon = (java.lang.String) value;
			break;
		case 6:
			// The raw Map cast is unchecked, so the key and value types are not verified here.
			this.extension = (java.util.Map) value;
			break;
		case 7:
			this.createAt = (java.lang.Long) value;
			break;
		case 8:
			this.memberExtension = (java.util.Map) value;
			break;
		case 9:
			this.notificationOff = (java.lang.Integer) value;
			break;
		case 10:
			this.tag = (java.lang.Long) value;
			break;
		case 11:
			this.sort = (java.lang.Long) value;
			break;
		case 12:
			this.status = (java.lang.Integer) value;
			break;
		}
	}
}
