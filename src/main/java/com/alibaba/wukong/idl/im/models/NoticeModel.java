/*
 * Holds a notice as a type number and raw content bytes, which decode stores as given without
 * parsing.
 */
package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

public final class NoticeModel implements Marshal {
	@FieldId(1)
	public Integer type;

	@FieldId(2)
	public byte[] content;

	@Override
	public void decode(int fieldId, Object value) {
		switch (fieldId) {
		case 1:
			this.type = (java.lang.Integer) value;
			break;
		case 2:
			this.content = (byte[]) value;
			break;
		}
	}
}
