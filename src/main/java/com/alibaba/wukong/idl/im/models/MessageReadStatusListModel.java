/*
 * Carries a list of receiver read statuses; decode keeps the list under id 1 with an unchecked
 * cast.
 */
package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

import java.util.List;

public final class MessageReadStatusListModel implements Marshal {
	@FieldId(1)
	public List<ReceiverMessageStatusModel> readStatusList;

	@Override
	public void decode(int fieldId, Object value) {
		switch (fieldId) {
		case 1:
			this.readStatusList = (java.util.List) value;
			break;
		}
	}
}
