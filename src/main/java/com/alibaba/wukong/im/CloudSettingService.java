package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;

import java.util.List;

public interface CloudSettingService {

    /**
     * Fixed keys used by getWKSetting and updateWKSetting, apart from the free moduleName and key
     * pairs.
     */
    public enum WKSettingType {
        XPN, LOCALE
    }

    /**
     * @param key
     * @param callback
     */
    public void getWKSetting(WKSettingType key, Callback<String> callback);

    /**
     * Returns nothing. The Void callback carries only success or failure.
     */
    public void updateWKSetting(WKSettingType key, String value, Callback<Void> callback);
    /**
     * 通过 moduleName 和 key 获取对应的value
     * @param moduleName
     * @param key
     * @return
     */
    public void getString(String moduleName, String key, Callback<String> callback);

    /**
     * scope takes a CloudSetting.EffectScopeType, and the callback receives a CloudSetting rather
     * than the plain string.
     */
    public void updateString(String moduleName, String key, String value,
            CloudSetting.EffectScopeType scope, Callback<CloudSetting> callback);

    /**
     * 获取Cloud Setting
     * @param moduleNames
     * @param keys
     * @return
     */
    public void getSettings(String[] moduleNames, String[] keys,
            Callback<List<CloudSetting>> callback);

    /**
     * 添加CloudSetting Listener
     * @param l
     */
    public void addCloudSettingListener(CloudSettingListener l);

    /**
     * 移除已经添加过的Listener
     * @param l
     */
    public void removeCloudSettingListener(CloudSettingListener l);

}
