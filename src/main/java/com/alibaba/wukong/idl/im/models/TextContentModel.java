/*
 * Holds text content: plain text plus a template id with a list of data strings; decode assigns by
 * field id.
 */
package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

import java.util.List;

public final class TextContentModel implements Marshal {
	@FieldId(1)
	public String text;

	@FieldId(2)
	public String templateId;

	@FieldId(3)
	public List<String> templateData;

	@Override
	public void decode(int fieldId, Object value) {
		switch (fieldId) {
		case 1:
			this.text = (java.lang.String) value;
			break;
		case 2:
			this.templateId = (java.lang.String) value;
			break;
		case 3:
			// Unchecked cast; entries are not verified as String.
			this.templateData = (java.util.List) value;
			break;
		}
	}
}
