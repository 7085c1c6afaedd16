/*
 * Holds a device status change: device type, change type, status and time, all boxed and null
 * until decode sets them. decode assigns the value by field id.
 */
package com.alibaba.wukong.idl.im.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

/**
 * Pushed on topic "devSts" when one of the user's devices changes status.
 */
public final class DevStatusModel implements Marshal {
    @FieldId(1)
    public Integer deviceType;

    @FieldId(2)
    public Integer type;

    @FieldId(3)
    public Integer status;

    @FieldId(4)
    public Long time;

    @Override
    public void decode(int fieldId, Object value) {
        switch (fieldId) {
            case 1:
                // The value must be an Integer; any other class throws ClassCastException.
                this.deviceType = (Integer) value;
                break;
            case 2:
                this.type = (Integer) value;
                break;
            case 3:
                this.status = (Integer) value;
                break;
            case 4:
                this.time = (Long) value;
                break;
            // Other ids are ignored and leave the fields unchanged.
            default:
                break;
        }
    }
}
