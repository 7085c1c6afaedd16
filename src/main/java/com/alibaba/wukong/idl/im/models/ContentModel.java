/*
 * Holds a message's content: a type number, an @-mention map, one field per content kind (text,
 * photo, audio, file) and an attachment list. decode sets the field whose FieldId matches the id.
 */
package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

import java.util.List;
import java.util.Map;

public final class ContentModel implements Marshal {
	@FieldId(1)
	public Integer contentType;

	@FieldId(2)
	public Map<String, String> atOpenIds;

	@FieldId(3)
	public TextContentModel textContent;

	@FieldId(4)
	public PhotoContentModel photoContent;

	@FieldId(5)
	public AudioContentModel audioContent;

	@FieldId(6)
	public FileContentModel fileContent;

	@FieldId(7)
	public List<AttachmentModel> attachments;

	@Override
	public void decode(int fieldId, Object value) {
		switch (fieldId) {
		case 1:
			this.contentType = (java.lang.Integer) value;
			break;
		case 2:
			this.atOpenIds = (java.util.Map) value;
			break;
		case 3:
			// Each kind has its own field, so several can be non-null at once; nothing here checks
			// them against contentType.
			this.textContent = (TextContentModel) value;
			break;
		case 4:
			this.photoContent = (PhotoContentModel) value;
			break;
		case 5:
			this.audioContent = (AudioContentModel) value;
			break;
		case 6:
			this.fileContent = (FileContentModel) value;
			break;
		case 7:
			this.attachments = (java.util.List) value;
			break;
		}
	}
}
