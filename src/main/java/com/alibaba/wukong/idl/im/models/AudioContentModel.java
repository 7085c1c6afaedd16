/*
 * Describes audio message content: media id, duration, a volume list and optional raw bytes.
 * decode sets the field matching the id.
 */
package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

import java.util.List;

public final class AudioContentModel implements Marshal {
	@FieldId(1)
	public String mediaId;

	@FieldId(2)
	public Long duration;

	@FieldId(3)
	public List<Integer> audioVolumns;

	@FieldId(4)
	public byte[] audioBytes;

	@Override
	public void decode(int fieldId, Object value) {
		switch (fieldId) {
		case 1:
			this.mediaId = (java.lang.String) value;
			break;
		case 2:
			this.duration = (java.lang.Long) value;
			break;
		case 3:
			// Unchecked cast; element types are not verified until an element is read.
			this.audioVolumns = (java.util.List) value;
			break;
		case 4:
			this.audioBytes = (byte[]) value;
			break;
		}
	}
}
