/*
 * Holds a push trace record of a day string and an integer level; decode stores field ids 1 and 2
 * into them and ignores any other id.
 */
package com.alibaba.wukong.idl.trace.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

public final class PushTraceModel implements Marshal {
	
	@FieldId(1)
	public String day;
	
	@FieldId(2)
	public Integer level;
	
	@Override
	public void decode(int fieldId, Object value) {
		switch (fieldId) {
		case 1:
			this.day = (java.lang.String) value;
			break;
		case 2:
			this.level = (java.lang.Integer) value;
			break;
		default:
			break;
		}
	}
}
