/*
 * Describes one attachment of a message's content. decode sets the field whose FieldId matches and
 * ignores other ids.
 */
package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

import java.util.Map;

public final class AttachmentModel implements Marshal {
	@FieldId(1)
	public Integer type;

	@FieldId(2)
	public String url;

	@FieldId(3)
	public Long size;

	@FieldId(4)
	public Boolean isPreload;

	@FieldId(5)
	public Map<String, String> extension;

	@Override
	public void decode(int fieldId, Object value) {
		switch (fieldId) {
		case 1:
			this.type = (java.lang.Integer) value;
			break;
		case 2:
			this.url = (java.lang.String) value;
			break;
		case 3:
			this.size = (java.lang.Long) value;
			break;
		case 4:
			this.isPreload = (java.lang.Boolean) value;
			break;
		case 5:
			// Raw cast: key and value types are not checked here, so a non-String entry fails only
			// when it is read.
			this.extension = (java.util.Map) value;
			break;
		}
	}
}
