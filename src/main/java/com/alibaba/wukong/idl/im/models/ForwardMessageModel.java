/*
 * Request for IDLSendService.forward: the id of the message to forward, the target conversation, a
 * uuid, a nickname and a push template. decode assigns by field id.
 */
package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

public final class ForwardMessageModel implements Marshal {
	@FieldId(1)
	public String uuid;

	@FieldId(2)
	public Long messageId;

	@FieldId(3)
	public String toConversationId;

	@FieldId(4)
	public String nickName;

	/**
	 * Uses the same XpnPushModel type as SendMessageModel.
	 */
	@FieldId(5)
	public XpnPushModel xpnModel;

	@Override
	public void decode(int fieldId, Object value) {
		switch (fieldId) {
		case 1:
			this.uuid = (java.lang.String) value;
			break;
		case 2:
			this.messageId = (java.lang.Long) value;
			break;
		case 3:
			this.toConversationId = (java.lang.String) value;
			break;
		case 4:
			this.nickName = (java.lang.String) value;
			break;
		case 5:
			this.xpnModel = (XpnPushModel) value;
			break;
		}
	}
}
