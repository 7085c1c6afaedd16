/*
 * Carries one cloud setting entry; decode maps each field id from 1 to 7 onto the field annotated
 * with that id, casting the value to the field's type, and the default branch ignores unknown ids.
 */
package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

public final class CloudSettingModel implements Marshal {
	@FieldId(1)
	public String domainId;

	@FieldId(2)
	public Long openId;

	@FieldId(3)
	public String moduleName;

	@FieldId(4)
	public String key;

	@FieldId(5)
	public String settingValue;

	@FieldId(6)
	public Integer effectScope;

	@FieldId(7)
	public Long version;

	@Override
	public void decode(int fieldId, Object value) {
		switch (fieldId) {
		case 1:
			this.domainId = (java.lang.String) value;
			break;
		case 2:
			this.openId = (java.lang.Long) value;
			break;
		case 3:
			this.moduleName = (java.lang.String) value;
			break;
		case 4:
			this.key = (java.lang.String) value;
			break;
		case 5:
			this.settingValue = (java.lang.String) value;
			break;
		case 6:
			// Stores the raw int code; CloudSetting.EffectScopeType.fromValue can turn it into the
			// enum, mapping unrecognized numbers to UNKNOWN.
			this.effectScope = (java.lang.Integer) value;
			break;
		case 7:
			this.version = (java.lang.Long) value;
			break;
		default:
			break;
		}
	}
}
