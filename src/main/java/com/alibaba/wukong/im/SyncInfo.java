/*
 * Copies sync state between the three plain long fields the client keeps and SyncInfoModel.
 * toModel copies the fields out, and fromModel copies them back through Utils.longValue.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.idl.sync.models.SyncInfoModel;
import com.alibaba.wukong.im.utils.Utils;

/**
 * The client's sync state: the largest pts, the last seq applied and the server time of it.
 */
public class SyncInfo {

    public long pts;
    public long seq;
    public long time;

    public SyncInfo() {
    }

    public SyncInfoModel toModel() {
        // Each call builds a new model, so changing that model does not touch this object.
        SyncInfoModel model = new SyncInfoModel();
        model.pts = pts;
        model.seq = seq;
        model.time = time;
        return model;
    }

    /**
     * Returns null for a null model. Missing fields read as 0.
     */
    public static SyncInfo fromModel(SyncInfoModel model) {
        if (model == null) {
            return null;
        }
        SyncInfo info = new SyncInfo();
        info.pts = Utils.longValue(model.pts);
        info.seq = Utils.longValue(model.seq);
        info.time = Utils.longValue(model.time);
        return info;
    }
}
