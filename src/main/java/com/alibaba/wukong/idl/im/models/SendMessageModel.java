package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

import java.util.Map;

/**
 * Request for IDLSendService.send: a uuid, the target conversation, type, creator type, tag,
 * extension map, content, nickname and push template. decode assigns by field id.
 */
public final class SendMessageModel implements Marshal {
	@FieldId(1)
	public String uuid;

	@FieldId(2)
	public String conversationId;

	@FieldId(3)
	public Integer type;

	@FieldId(4)
	public Integer creatorType;

	@FieldId(5)
	public Long tag;

	@FieldId(6)
	public Map<String, String> extension;

	@FieldId(7)
	public ContentModel content;

	@FieldId(8)
	public String nickName;

	@FieldId(9)
	public XpnPushModel xpnModel;

	@Override
	public void decode(int fieldId, Object value) {
		switch (fieldId) {
		case 1:
			this.uuid = (java.lang.String) value;
			break;
		case 2:
			this.conversationId = (java.lang.String) value;
			break;
		case 3:
			this.type = (java.lang.Integer) value;
			break;
		case 4:
			this.creatorType = (java.lang.Integer) value;
			break;
		case 5:
			this.tag = (java.lang.Long) value;
			break;
		case 6:
			// Unchecked Map cast; entries are not type-checked here.
			this.extension = (java.util.Map) value;
			break;
		case 7:
			// The nested ContentModel must arrive decoded; another class throws
			// ClassCastException.
			this.content = (ContentModel) value;
			break;
		case 8:
			this.nickName = (java.lang.String) value;
			break;
		case 9:
			this.xpnModel = (XpnPushModel) value;
			break;
		}
	}
}
