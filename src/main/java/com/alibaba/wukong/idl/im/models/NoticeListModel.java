/*
 * Carries a list of NoticeModel; decode keeps the list under id 1 and ignores other ids.
 */
package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

import java.util.List;

public final class NoticeListModel implements Marshal {
	@FieldId(1)
	public List<NoticeModel> noticeModels;

	@Override
	public void decode(int fieldId, Object value) {
		switch (fieldId) {
		case 1:
			this.noticeModels = (java.util.List) value;
			break;
		}
	}
}
