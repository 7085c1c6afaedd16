/*
 * Holds a conversation creation request: the member openIds, title, icon, extension, tag and type.
 * decode stores field ids 1 to 6 into the matching fields and drops any other id, since the switch
 * has no matching case.
 */
package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

import java.util.List;
import java.util.Map;

public final class CreateConversationModel implements Marshal {
	@FieldId(1)
	public List<Long> openIds;

	@FieldId(2)
	public String title;

	@FieldId(3)
	public String icon;

	@FieldId(4)
	public Map<String, String> extension;

	@FieldId(5)
	public Long tag;

	@FieldId(6)
	public Integer type;

	@Override
	public void decode(int fieldId, Object value) {
		switch (fieldId) {
		case 1:
			// The List cast is unchecked, so elements are not verified to be Long.
			this.openIds = (java.util.List) value;
			break;
		case 2:
			this.title = (java.lang.String) value;
			break;
		case 3:
			this.icon = (java.lang.String) value;
			break;
		case 4:
			this.extension = (java.util.Map) value;
			break;
		case 5:
			this.tag = (java.lang.Long) value;
			break;
		case 6:
			this.type = (java.lang.Integer) value;
			break;
		}
	}
}
