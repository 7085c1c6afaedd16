/*
 * Turns pushed alias sync models into user records that carry only open id, alias and alias
 * pinyin, then merges them into the shared user cache. Each call is wrapped in one trace, and the
 * finally block ends it even on the early empty return.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.idl.user.models.AliasModel;
import com.alibaba.wukong.im.base.IMService;
import com.alibaba.wukong.sync.SyncReceiveHandler;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AliasSyncHandler extends SyncReceiveHandler<AliasModel> {

    @Inject
    public AliasSyncHandler() {
        // Registers this handler with the superclass for sync type 2501 and for the AliasModel
        // payload class.
        super(2501, AliasModel.class);
    }

    @Override
    public void onReceived(List<AliasModel> models) {
        TraceWrapper trace = null;
        try {
            trace = TraceLogger.createTrace("[PUSH] Alias rev");

            if (models == null || models.isEmpty()) {
                trace.error("[PUSH] models empty");
                return;
            }

            List<User> users = new ArrayList<User>(models.size());

            for (AliasModel model : models) {
                // Null entries are skipped, so users may be shorter than models, which the size log
                // below shows.
                if (model != null) {
                    UserRecord userRecord = new UserRecord();
                    userRecord.mOpenId = model.openId;
                    userRecord.mAlias = model.alias;
                    userRecord.mAliasPinyin = model.pinyin;

                    users.add(userRecord);
                }
            }

            // The logged update size comes from the merge result, not the input list; a null
            // result is logged as 0.
            List<User> updated = IMService.getInstance().getUserCache().mergeAliasUsers(users);

            trace.info("[PUSH] update size=" + (updated == null ? 0 : updated.size()) + " models size=" + models.size());
        } finally {
            TraceLogger.endTrace(trace);
        }
    }
}
