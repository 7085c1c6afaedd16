/*
 * Gives the unread and total receiver counts for a sent message; decode sets field 1 or 2 and
 * ignores other ids.
 */
package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

public final class SenderMessageStatusModel implements Marshal {
	@FieldId(1)
	public Integer unReadCount;

	@FieldId(2)
	public Integer totalCount;

	@Override
	public void decode(int fieldId, Object value) {
		switch (fieldId) {
		case 1:
			this.unReadCount = (java.lang.Integer) value;
			break;
		case 2:
			this.totalCount = (java.lang.Integer) value;
			break;
		}
	}
}
