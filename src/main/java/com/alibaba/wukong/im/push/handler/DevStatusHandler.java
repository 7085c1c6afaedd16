/*
 * Receives device status pushes. On the ImContext executor it converts each DevStatusModel into a
 * DeviceStatus, posts it to the event poster as a one-element list and then acknowledges the push.
 */
package com.alibaba.wukong.im.push.handler;

import android.util.Log;

import com.alibaba.wukong.idl.im.models.DevStatusModel;
import com.alibaba.wukong.im.DeviceStatus;
import com.alibaba.wukong.im.AckHelper;
import com.alibaba.wukong.im.DeviceStatusImpl;
import com.alibaba.wukong.im.ImContext;
import com.alibaba.wukong.im.TraceLogger;
import com.alibaba.wukong.im.TraceWrapper;
import com.alibaba.wukong.im.base.IMService;
import com.laiwang.idl.client.push.ReceiverMessageHandler;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * 设备状态消息处理器.
 */
@Singleton
public class DevStatusHandler extends ReceiverMessageHandler {
    /**
     * Set by Dagger; its executor runs the conversion and the posting.
     */
    @Inject
    protected ImContext mIMContext;

	@Override
	public void onReceived(Object message, AckCallback ack) {
        handleDevStatus((DevStatusModel)message, ack);
	}

	protected DevStatusHandler() {
		super("devSts", DevStatusModel.class);
	}

    /**
     * Handle DevStatusModel.
     */
	public void handleDevStatus(final DevStatusModel model, final AckCallback ack) {
		Log.v("DevStatusHandler", "receive DevStatusModel");
		// A null model returns without an ack.
		if (model == null) {
			return;
		}

        TraceWrapper trace = null;
        try {
            trace = TraceLogger.createTrace("[TAG] DevStatus start");
            trace.infoWithId("[Push] DevStatus " + " dev=" + model.deviceType + " status=" + model.status,
                    ack != null ? ack.getMid() : "");

            // The trace ends when this method returns, so it does not cover the work queued here.
            mIMContext.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    DeviceStatus deviceStatus = DeviceStatusImpl.fromModel(model);

                    // When fromModel returns null, no event is posted, but the push is still
                    // acknowledged below.
                    if (deviceStatus != null) {
                        // onDeviceStatusReceived takes a list, so the single status is wrapped in
                        // one.
                        List<DeviceStatus> deviceStatusList = new ArrayList<DeviceStatus>();
                        deviceStatusList.add(deviceStatus);
                        IMService.getInstance().getEventPoster().onDeviceStatusReceived(deviceStatusList);
                    }

                    AckHelper.acknowledgeSuccess(ack);
                }
            });

        } finally {
            TraceLogger.endTrace(trace);
        }
	}

}
