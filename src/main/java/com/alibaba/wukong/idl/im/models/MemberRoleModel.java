/*
 * Pairs a member, named by OpenIdExModel, with a role number; decode sets field 1 or 2 and ignores
 * other ids.
 */
package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

public final class MemberRoleModel implements Marshal {
	@FieldId(1)
	public OpenIdExModel openIdEx;

	@FieldId(2)
	public Integer role;

	@Override
	public void decode(int fieldId, Object value) {
		switch (fieldId) {
		case 1:
			this.openIdEx = (OpenIdExModel) value;
			break;
		case 2:
			this.role = (java.lang.Integer) value;
			break;
		}
	}
}
