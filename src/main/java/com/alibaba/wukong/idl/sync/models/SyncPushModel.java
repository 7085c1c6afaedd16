/*
 * Wraps a sync push: its kind and, when present, a package of changes. decode assigns the nested
 * model that the id names.
 */
package com.alibaba.wukong.idl.sync.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

/**
 * Pushed on topic "sync".
 */
public final class SyncPushModel implements Marshal {
    @FieldId(1)
    public SyncExtraTypeModel syncExtraType;

    @FieldId(2)
    public SyncPushPackageModel syncPushPackage;

    @Override
    public void decode(int fieldId, Object value) {
        switch (fieldId) {
            case 1:
                this.syncExtraType = (SyncExtraTypeModel) value;
                break;
            case 2:
                // Null when the push carries no package.
                this.syncPushPackage = (SyncPushPackageModel) value;
                break;
            default:
                break;
        }
    }
}
