/*
 * Holds the push template id used by send and forward requests; decode sets only id 1.
 */
package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

public final class XpnPushModel implements Marshal {
	@FieldId(1)
	public Integer templateId;

	@Override
	public void decode(int fieldId, Object value) {
		switch (fieldId) {
		case 1:
			this.templateId = (java.lang.Integer) value;
			break;
		}
	}
}
