/*
 * Describes photo message content: media id, size, type, orientation, file type and optional raw
 * bytes. decode sets the field whose FieldId matches.
 */
package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

public final class PhotoContentModel implements Marshal {
	@FieldId(1)
	public String mediaId;

	@FieldId(2)
	public Long picSize;

	@FieldId(3)
	public Integer type;

	@FieldId(4)
	public Integer orientation;

	@FieldId(5)
	public Integer fileType;

	@FieldId(6)
	public byte[] picBytes;

	@Override
	public void decode(int fieldId, Object value) {
		switch (fieldId) {
		case 1:
			this.mediaId = (java.lang.String) value;
			break;
		case 2:
			this.picSize = (java.lang.Long) value;
			break;
		case 3:
			// type and fileType are separate Integer fields at ids 3 and 5; keep these cases
			// aligned with the annotations.
			this.type = (java.lang.Integer) value;
			break;
		case 4:
			this.orientation = (java.lang.Integer) value;
			break;
		case 5:
			this.fileType = (java.lang.Integer) value;
			break;
		case 6:
			this.picBytes = (byte[]) value;
			break;
		}
	}
}
