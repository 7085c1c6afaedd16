/*
 * Declares one remote client call that uploads a cloud-setting model; its Long result arrives
 * through the handler.
 */
package com.alibaba.wukong.idl.im.client;

import com.alibaba.wukong.idl.im.models.CloudSettingModel;
import com.laiwang.idl.client.RequestHandler;
import com.laiwang.idl.service.SClient;

public interface CloudSettingIService extends SClient {
    void updateCloudSettings(
            CloudSettingModel cloudSettingModel,
            RequestHandler<Long> handler);
}
