/*
 * Identifies an account by open id plus a tag; decode sets field 1 or 2 and ignores other ids.
 */
package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

public final class OpenIdExModel implements Marshal {
	@FieldId(1)
	public Long openId;

	@FieldId(2)
	public Long tag;

	@Override
	public void decode(int fieldId, Object value) {
		switch (fieldId) {
		case 1:
			this.openId = (java.lang.Long) value;
			break;
		case 2:
			this.tag = (java.lang.Long) value;
			break;
		}
	}
}
