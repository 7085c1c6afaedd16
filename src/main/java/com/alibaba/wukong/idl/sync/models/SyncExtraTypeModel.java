/*
 * Holds one Integer, which decode sets under id 1; other ids are ignored.
 */
package com.alibaba.wukong.idl.sync.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

/**
 * Kind of a sync push: 1 and 2 ask the client to pull, any other value carries a package.
 */
public final class SyncExtraTypeModel implements Marshal {
    @FieldId(1)
    public Integer type;

    @Override
    public void decode(int fieldId, Object value) {
        switch (fieldId) {
            case 1:
                // Null when not sent, so comparing it to 1 or 2 by unboxing throws.
                this.type = (Integer) value;
                break;
            default:
                break;
        }
    }
}
