/*
 * Plain value holder for one cloud setting, filled by fromModel from the IDL model and read
 * through the CloudSetting getters.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.idl.im.models.CloudSettingModel;

public class CloudSettingImpl implements CloudSetting {

    public String moduleName;
    public String key;
    public String mValue;
    public EffectScopeType effectScope;
    public long version;

    @Override
    public String getModuleName() {
        return moduleName;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return mValue;
    }

    @Override
    public EffectScopeType getEffectScope() {
        return effectScope;
    }

    /**
     * Returns null for a null model. A missing effectScope maps to UNKNOWN instead of going
     * through fromValue. version is not copied, so it stays 0.
     */
    public static CloudSettingImpl fromModel(CloudSettingModel model) {
        if (model == null) {
            return null;
        }
        CloudSettingImpl setting = new CloudSettingImpl();
        setting.moduleName = model.moduleName;
        setting.key = model.key;
        setting.mValue = model.settingValue;
        setting.effectScope = model.effectScope == null ? CloudSetting.EffectScopeType.UNKNOWN : CloudSetting.EffectScopeType.fromValue(model.effectScope);
        return setting;
    }

}
