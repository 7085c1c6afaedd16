/*
 * Reply to send and forward: the new message id, its creation time and sender read counts. decode
 * assigns by field id.
 */
package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

public final class SendResultModel implements Marshal {
	@FieldId(1)
	public Long messageId;

	@FieldId(2)
	public Long createdAt;

	@FieldId(3)
	public SenderMessageStatusModel model;

	@Override
	public void decode(int fieldId, Object value) {
		switch (fieldId) {
		case 1:
			this.messageId = (java.lang.Long) value;
			break;
		case 2:
			this.createdAt = (java.lang.Long) value;
			break;
		case 3:
			this.model = (SenderMessageStatusModel) value;
			break;
		}
	}
}
