/*
 * Holds a conversation change notice made of title, icon, member count, tag, extension and the
 * kick and quit flags; decode writes each field id from 1 to 8 into the field annotated with the
 * same id and ignores any other id.
 */
package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

import java.util.Map;

public final class ConversationNotificationModel implements Marshal {
	@FieldId(1)
	public String conversationId;

	@FieldId(2)
	public Integer memberCount;

	@FieldId(3)
	public String title;

	@FieldId(4)
	public String icon;

	@FieldId(5)
	public Boolean isKicked;

	@FieldId(6)
	public Long tag;

	@FieldId(7)
	public Map<String, String> extension;

    /**
     * 自己退出讨论组通知
     */
    @FieldId(8)
    public Boolean isQuit;

	@Override
	public void decode(int fieldId, Object value) {
		switch (fieldId) {
		case 1:
			this.conversationId = (java.lang.String) value;
			break;
		case 2:
			this.memberCount = (java.lang.Integer) value;
			break;
		case 3:
			this.title = (java.lang.String) value;
			break;
		case 4:
			this.icon = (java.lang.String) value;
			break;
		case 5:
			// The Boolean flags stay null when their field is never decoded, so readers must check
			// for null before unboxing.
			this.isKicked = (java.lang.Boolean) value;
			break;
		case 6:
			this.tag = (java.lang.Long) value;
			break;
		case 7:
			this.extension = (java.util.Map) value;
			break;
		case 8:
			this.isQuit = (java.lang.Boolean) value;
			break;
		default:
			break;
		}
	}
}
