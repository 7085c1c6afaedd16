/*
 * Carries a sync state as three boxed Longs that decode sets under ids 1 to 3. SyncService both
 * sends and returns this model.
 */
package com.alibaba.wukong.idl.sync.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

/**
 * A sync state: largest pts, last seq and its server time.
 */
public final class SyncInfoModel implements Marshal {
    @FieldId(1)
    public Long pts;

    @FieldId(2)
    public Long seq;

    @FieldId(3)
    public Long time;

    @Override
    public void decode(int fieldId, Object value) {
        switch (fieldId) {
            case 1:
                // An Integer value throws ClassCastException, because boxed types never widen.
                this.pts = (Long) value;
                break;
            case 2:
                this.seq = (Long) value;
                break;
            case 3:
                this.time = (Long) value;
                break;
            default:
                break;
        }
    }
}
