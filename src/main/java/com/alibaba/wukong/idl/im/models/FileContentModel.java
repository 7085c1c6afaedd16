/*
 * Describes file message content: media id, size, name and type. decode sets the field whose
 * FieldId matches the id and ignores others.
 */
package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

public final class FileContentModel implements Marshal {
	@FieldId(1)
	public String mediaId;

	@FieldId(2)
	public Long fileSize;

	@FieldId(3)
	public String fileName;

	@FieldId(4)
	public String fileType;

	@Override
	public void decode(int fieldId, Object value) {
		switch (fieldId) {
		case 1:
			this.mediaId = (java.lang.String) value;
			break;
		case 2:
			// A boxed Long, so a missing size is null, not 0.
			this.fileSize = (java.lang.Long) value;
			break;
		case 3:
			this.fileName = (java.lang.String) value;
			break;
		case 4:
			this.fileType = (java.lang.String) value;
			break;
		}
	}
}
