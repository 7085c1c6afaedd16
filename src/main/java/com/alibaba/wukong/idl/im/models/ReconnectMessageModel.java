/*
 * Bundles lists of messages, read counts, conversation notifications, member tag notices,
 * conversation settings and message notices. decode stores the list that the id names.
 */
package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

import java.util.List;

public final class ReconnectMessageModel implements Marshal {
	@FieldId(1)
	public List<MessageModel> messageList;

	@FieldId(2)
	public List<DeliveryMessageStatusModel> readList;

	@FieldId(3)
	public List<ConversationNotificationModel> conversationList;

	@FieldId(4)
	public List<MessageTagNoticeModel> messageTagList;

	@FieldId(5)
	public List<ConversationPrivateModel> conversationPrivateList;

	@FieldId(6)
	public List<MessageNoticeModel> msgNoticeList;

	@Override
	public void decode(int fieldId, Object value) {
		switch (fieldId) {
		case 1:
			// Every case is an unchecked List cast, so a wrong element class surfaces only when an
			// element is read.
			this.messageList = (java.util.List) value;
			break;
		case 2:
			this.readList = (java.util.List) value;
			break;
		case 3:
			this.conversationList = (java.util.List) value;
			break;
		case 4:
			this.messageTagList = (java.util.List) value;
			break;
		case 5:
			this.conversationPrivateList = (java.util.List) value;
			break;
		case 6:
			this.msgNoticeList = (java.util.List) value;
			break;
		}
	}
}
