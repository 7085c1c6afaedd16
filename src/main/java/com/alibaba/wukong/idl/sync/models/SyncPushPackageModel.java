/*
 * Holds one page of sync changes: its seq range, largest pts, timestamp, a more-pages flag and the
 * changed objects. decode assigns by field id and ignores unknown ids.
 */
package com.alibaba.wukong.idl.sync.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

import java.util.List;

/**
 * The changes with seq startSeq..endSeq. hasMore tells that a diff has further pages.
 */
public final class SyncPushPackageModel implements Marshal {
    @FieldId(1)
    public Long startSeq;

    @FieldId(2)
    public Long endSeq;

    @FieldId(3)
    public Long maxPts;

    @FieldId(4)
    public Long timestamp;

    @FieldId(5)
    public Boolean hasMore;

    @FieldId(6)
    public List<SyncDataModel> data;

    @Override
    public void decode(int fieldId, Object value) {
        switch (fieldId) {
            case 1:
                this.startSeq = (Long) value;
                break;
            case 2:
                this.endSeq = (Long) value;
                break;
            case 3:
                this.maxPts = (Long) value;
                break;
            case 4:
                this.timestamp = (Long) value;
                break;
            case 5:
                // Boxed: a missing flag stays null, so testing it directly throws
                // NullPointerException.
                this.hasMore = (Boolean) value;
                break;
            case 6:
                // Unchecked cast; elements are not verified as SyncDataModel here.
                this.data = (java.util.List) value;
                break;
            default:
                break;
        }
    }
}
