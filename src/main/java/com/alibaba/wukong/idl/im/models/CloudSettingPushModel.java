/*
 * Carries a batch of cloud settings plus the newest version number; decode assigns id 1 to the
 * list and id 2 to latestVersion and ignores other ids.
 */
package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

import java.util.List;

public final class CloudSettingPushModel implements Marshal {
	@FieldId(1)
	public List<CloudSettingModel> cloudSettings;
	
	@FieldId(2)
	public Long latestVersion;

	@Override
	public void decode(int fieldId, Object value) {
		switch (fieldId) {
		case 1:
			// The List cast is unchecked, so elements are not verified to be CloudSettingModel.
			this.cloudSettings = (java.util.List) value;
			break;
		case 2:
			this.latestVersion = (java.lang.Long) value;
			break;

		default:
			break;
		}
	}
}
