/*
 * Lets an IMListener be written by overriding only the status callbacks it needs.
 */
package com.alibaba.wukong.im;

import java.util.List;

public abstract class StatusNotifyListener implements IMListener {

    /**
     * Empty default bodies, so subclasses override only what they handle.
     */
    public void onStatusChanged(IMStatus status) {
    }

    public void onDeviceStatusReceived(List<DeviceStatus> list) {
    }

}
