/*
 * Holds a code string with its expiry time; decode sets field 1 or 2 and ignores other ids.
 */
package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

public final class CodeModel implements Marshal {
	@FieldId(1)
	public String code;

	@FieldId(2)
	public Long expires;

	@Override
	public void decode(int fieldId, Object value) {
		switch (fieldId) {
		case 1:
			this.code = (java.lang.String) value;
			break;
		case 2:
			this.expires = (java.lang.Long) value;
			break;
		}
	}
}
