// Part of the stand-in IM server (standin.im.ImServer): cloud settings, sync state and app status.
package standin.im;

import com.alibaba.wukong.idl.im.client.CloudSettingIService;
import com.alibaba.wukong.idl.im.models.CloudSettingModel;
import com.alibaba.wukong.idl.sync.client.SyncService;
import com.alibaba.wukong.idl.sync.models.SyncInfoModel;
import com.alibaba.wukong.idl.sync.models.SyncPushPackageModel;
import com.alibaba.wukong.idl.trace.client.AppStatusService;
import com.laiwang.idl.client.RequestHandler;

/**
 * A setting update raises the caller's settings version and answers it; sync answers the caller's
 * state, a page of the log after the client's seq, and records the acked seq; the app status is kept.
 */
final class StateHost implements CloudSettingIService, SyncService, AppStatusService {
    private static final int PAGE = 20;

    private final ImServer mServer;

    StateHost(ImServer server) {
        mServer = server;
    }

    @Override
    public void updateCloudSettings(CloudSettingModel model, RequestHandler<Long> handler) {
        if (model.moduleName == null || model.key == null) {
            ImServer.refuse(handler, "400", "module and key needed");
            return;
        }
        Account caller = mServer.caller();
        caller.putSetting(model);
        handler.onSuccess(caller.settingVersion);
    }

    @Override
    public void getDiff(SyncInfoModel syncInfo, RequestHandler<SyncPushPackageModel> handler) {
        long seq = syncInfo.seq == null ? 0 : syncInfo.seq;
        handler.onSuccess(mServer.caller().diff(seq, PAGE));
    }

    @Override
    public void getState(SyncInfoModel syncInfo, RequestHandler<SyncInfoModel> handler) {
        handler.onSuccess(mServer.caller().state());
    }

    @Override
    public void ackDiff(SyncInfoModel syncInfo, RequestHandler<Void> handler) {
        mServer.caller().ackedSeq = syncInfo.seq == null ? 0 : syncInfo.seq;
        handler.onSuccess(null);
    }

    @Override
    public void switchTo(Integer status, RequestHandler<Void> handler) {
        mServer.caller().appStatus = status;
        handler.onSuccess(null);
    }
}
