/*
 * Handles cloud-setting pushes by comparing the pushed version with the stored one. When they
 * match it acknowledges at once. Otherwise it converts the pushed settings and merges them into
 * the stored preferences on the context executor, then acknowledges. The stored version moves
 * forward only when the merge reports success, so a failed merge keeps the old version and a later
 * push carrying the same version is merged again.
 */
package com.alibaba.wukong.im.push.handler;

import android.util.Log;

import com.alibaba.wukong.idl.im.models.CloudSettingModel;
import com.alibaba.wukong.idl.im.models.CloudSettingPushModel;
import com.alibaba.wukong.im.CloudSetting;
import com.alibaba.wukong.im.base.IMService;
import com.alibaba.wukong.im.cloud.CloudSettingPref;
import com.alibaba.wukong.im.CloudSettingImpl;
import com.alibaba.wukong.im.ImContext;
import com.alibaba.wukong.im.AckHelper;
import com.alibaba.wukong.im.TraceWrapper;
import com.alibaba.wukong.im.TraceLogger;
import com.alibaba.wukong.im.utils.Utils;
import com.laiwang.idl.client.push.ReceiverMessageHandler;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CloudSettingHandler extends ReceiverMessageHandler<CloudSettingPushModel> {
    private static final String TAG = "CloudSettingHandler";

    @Inject
    protected ImContext mIMContext;

    @Override
    public void onReceived(CloudSettingPushModel model, AckCallback ack) {
        handlePush(model, ack);
    }

    @Inject
    protected CloudSettingHandler() {
        super("setting", CloudSettingPushModel.class);
    }

    public void handlePush(final CloudSettingPushModel pushModel, final AckCallback ack) {
        Log.v(TAG, "receive CloudSettingPushModel");
        // A null model or a null setting list returns without acknowledging.
        if (pushModel == null || pushModel.cloudSettings == null) {
            return;
        }

        // The trace is ended in finally when this method returns, which is before the background
        // merge below has run.
        TraceWrapper trace = null;
        try {
            trace = TraceLogger.createTrace("[TAG] CloudSet start");

            final CloudSettingPref cloudSettingPref = IMService.getInstance().getCloudSettingPref();
            long currentVer = cloudSettingPref.getVersion();
            final long latestVer = Utils.longValue(pushModel.latestVersion);
            // When there is no ack callback, the trace entry is written with an empty message id.
            trace.infoWithId("[Push] Recv cloudset ver=" + latestVer + " current=" + currentVer, ack != null ? ack.getMid() : "");
            Log.v(TAG, "setting version=" + latestVer);

            // 数据无变化，直接ACK马上收工
            if (currentVer == latestVer) {
                AckHelper.acknowledgeSuccess(ack);
                return;
            }

            // Worked case: with stored version 5 and pushed version 7, the settings are merged off
            // the calling thread. 7 is saved only if bulkMergeSettings returns true, and the push
            // is acknowledged either way.
            mIMContext.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    List<CloudSettingModel> cloudSettingModels = pushModel.cloudSettings;
                    ArrayList<CloudSetting> list = new ArrayList<>();
                    for (CloudSettingModel model : cloudSettingModels) {
                        CloudSettingImpl setting = CloudSettingImpl.fromModel(model);
                        list.add(setting);
                    }

                    if (cloudSettingPref.bulkMergeSettings(list)) {
                        cloudSettingPref.saveVersion(latestVer);
                    }

                    AckHelper.acknowledgeSuccess(ack);
                }
            });
        } finally {
            TraceLogger.endTrace(trace);
        }
    }
}
