/*
 * IMListener base whose onReceived takes custom data items and does nothing unless overridden.
 */
package com.alibaba.wukong.im;

import java.util.List;

public abstract class DataNotifyListener implements IMListener {

    public void onReceived(List<CustomData> list) {
    }

}
