/*
 * Pairs an object type number with its payload; decode sets the type or the payload by field id.
 */
package com.alibaba.wukong.idl.sync.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

/**
 * One changed object. data stays raw until it is cast to the model of the handler registered for objectType.
 */
public final class SyncDataModel implements Marshal {
    @FieldId(1)
    public Integer objectType;

    @FieldId(2)
    public Object data;

    @Override
    public void decode(int fieldId, Object value) {
        switch (fieldId) {
            case 1:
                this.objectType = (Integer) value;
                break;
            case 2:
                // Stored uncast, so any class is accepted here; a wrong class fails only at the
                // later cast.
                this.data = value;
                break;
            default:
                break;
        }
    }
}
