/*
 * decode ignores every field id, so an instance always stays empty.
 */
package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

public final class ConversationInfoModel implements Marshal {
	@Override
	public void decode(int fieldId, Object value) {
	}
}
