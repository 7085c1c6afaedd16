/*
 * Holds one message's read status on the receiving side, named by conversation id and message id;
 * decode assigns by field id.
 */
package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

public final class ReceiverMessageStatusModel implements Marshal {
	@FieldId(1)
	public Integer readStatus;

	@FieldId(2)
	public String conversationId;

	@FieldId(3)
	public Long messageId;

	@Override
	public void decode(int fieldId, Object value) {
		switch (fieldId) {
		case 1:
			// An Integer, so it is null when the field was not sent.
			this.readStatus = (java.lang.Integer) value;
			break;
		case 2:
			this.conversationId = (java.lang.String) value;
			break;
		case 3:
			this.messageId = (java.lang.Long) value;
			break;
		}
	}
}
