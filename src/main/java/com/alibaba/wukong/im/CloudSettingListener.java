/*
 * Callback that receives the list of cloud settings that changed.
 */
package com.alibaba.wukong.im;

import java.util.List;

public interface CloudSettingListener {

    /**
     * 云设置变化
     * @param settings
     */
    void onChanged(List<CloudSetting> settings);
}
