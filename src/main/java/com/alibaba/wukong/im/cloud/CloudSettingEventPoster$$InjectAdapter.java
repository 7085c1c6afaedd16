/*
 * Supplies a dependency-injection binding registered under the CloudSettingEventPoster key whose
 * provider side yields a CloudSettingManager: get() delegates to createInstance(), which builds a
 * new instance with no fields injected and no dependencies requested.
 */
package com.alibaba.wukong.im.cloud;

import com.alibaba.wukong.im.CloudSettingManager;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class CloudSettingEventPoster$$InjectAdapter extends Binding<CloudSettingManager> implements Provider<CloudSettingManager> {

    @Override
    public CloudSettingManager get() {
        return createInstance();
    }
    public CloudSettingEventPoster$$InjectAdapter() {
        super("com.alibaba.wukong.im.cloud.CloudSettingEventPoster", "members/com.alibaba.wukong.im.cloud.CloudSettingEventPoster", true, CloudSettingManager.class);
    }
    public CloudSettingManager createInstance(){
        CloudSettingManager result = new CloudSettingManager();
        return result;
    }
}
