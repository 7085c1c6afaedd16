/*
 * Joins a message's base data with its receiver-side and sender-side read status; decode sets
 * whichever of the three nested models the id names.
 */
package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

public final class MessageModel implements Marshal {
	@FieldId(1)
	public BaseMessageModel baseMessage;

	@FieldId(2)
	public ReceiverMessageStatusModel receiverMessageStatus;

	@FieldId(3)
	public SenderMessageStatusModel senderMessageStatus;

	@Override
	public void decode(int fieldId, Object value) {
		switch (fieldId) {
		case 1:
			this.baseMessage = (BaseMessageModel) value;
			break;
		case 2:
			this.receiverMessageStatus = (ReceiverMessageStatusModel) value;
			break;
		case 3:
			// Either status may be null when it is not sent.
			this.senderMessageStatus = (SenderMessageStatusModel) value;
			break;
		}
	}
}
