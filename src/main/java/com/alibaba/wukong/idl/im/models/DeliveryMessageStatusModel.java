/*
 * Reports how many receivers of one message, named by conversation id and message id, have not
 * read it, out of the total. decode assigns by field id.
 */
package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

public final class DeliveryMessageStatusModel implements Marshal {
	@FieldId(1)
	public String conversationId;

	@FieldId(2)
	public Long messageId;

	@FieldId(3)
	public Integer unReadCount;

	@FieldId(4)
	public Integer totalCount;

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
			// Both counts are boxed and may be null.
			this.unReadCount = (java.lang.Integer) value;
			break;
		case 4:
			this.totalCount = (java.lang.Integer) value;
			break;
		}
	}
}
