/*
 * Wraps a DevStatusModel in a read-only DeviceStatus. Fields are copied once in fromModel through
 * the Utils number converters, with the type mapped through StatusType.fromValue. A null model
 * yields null rather than an instance.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.idl.im.models.DevStatusModel;
import com.alibaba.wukong.im.utils.Utils;

public class DeviceStatusImpl implements DeviceStatus {

    private int deviceType;
    private StatusType statusType;
    private int status;
    private long time;

    @Override
    public int deviceType() {
        return deviceType;
    }

    @Override
    public StatusType type() {
        return statusType;
    }

    @Override
    public int status() {
        return status;
    }

    @Override
    public long time() {
        return time;
    }

    public static DeviceStatusImpl fromModel(DevStatusModel model) {
        if (model == null) {
            return null;
        }

        DeviceStatusImpl deviceStatus = new DeviceStatusImpl();
        deviceStatus.deviceType = Utils.intValue(model.deviceType);
        deviceStatus.statusType = StatusType.fromValue(Utils.intValue(model.type));
        deviceStatus.status = Utils.intValue(model.status);
        deviceStatus.time = Utils.longValue(model.time);
        return deviceStatus;
    }

}
