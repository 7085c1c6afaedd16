/*
 * Gives one member's status and reach status, with the member named by OpenIdExModel; decode
 * assigns by field id.
 */
package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

public final class MemberMessageStatusModel implements Marshal {
	@FieldId(1)
	public OpenIdExModel openIdEx;

	@FieldId(2)
	public Integer status;

	@FieldId(3)
	public Integer reachStatus;

	@Override
	public void decode(int fieldId, Object value) {
		switch (fieldId) {
		case 1:
			this.openIdEx = (OpenIdExModel) value;
			break;
		case 2:
			// Both statuses are boxed Integers and may be null.
			this.status = (java.lang.Integer) value;
			break;
		case 3:
			this.reachStatus = (java.lang.Integer) value;
			break;
		}
	}
}
