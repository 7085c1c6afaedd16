/*
 * Sends a cloud setting update to the server through the CloudSettingIService proxy obtained from
 * ServiceFactory. updateSettings validates the model and wraps the caller's callback in a
 * BaseImRequest that turns the server's Long reply into a CloudSettingImpl. For locale updates it
 * adds a user-agent header filter, and then it issues the call; results reach the listener through
 * that wrapper.
 */
package com.alibaba.wukong.im.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.WKConstants.ErrorCode;
import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.idl.im.client.CloudSettingIService;
import com.alibaba.wukong.idl.im.models.CloudSettingModel;
import com.alibaba.wukong.im.BaseImRequest;
import com.alibaba.wukong.im.CloudSettingImpl;
import com.alibaba.wukong.im.utils.Utils;
import com.laiwang.idl.client.RequestContext;
import com.laiwang.idl.client.RequestFilter;
import com.laiwang.idl.client.ServiceFactory;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class CloudSettingRpc {
    @Inject
    @Named("wukongim")
    protected Context mContext;

    @Inject
    protected CloudSettingRpc() {
    }

    /**
     * A null model or a blank module name or key is reported straight to the listener, when there
     * is one, and no request is sent.
     */
    public void updateSettings(final CloudSettingModel model, Callback<CloudSettingImpl> listener) {
        // 参数检查
        if (model == null || TextUtils.isEmpty(model.moduleName) || TextUtils.isEmpty(model.key)) {
            if (listener != null) {
                listener.onException(ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_DESC_PARAMS + "moduleName or key is null");
            }
            return;
        }

        BaseImRequest<Long, CloudSettingImpl> wrappedListener =
          new BaseImRequest<Long, CloudSettingImpl>(listener) {
            @Override
            public CloudSettingImpl convert(Long rpcDo) {
                CloudSettingImpl settingImpl = CloudSettingImpl.fromModel(model);
                if (settingImpl != null) {
                    settingImpl.version = Utils.longValue(rpcDo);
                }
                return settingImpl;
            }
        };

        // Only locale updates carry the header, and the user agent is read inside the filter when
        // it runs, not here.
        if ("wk_locale".equals(model.moduleName)) { // 更新locale，需要加上useragent
            RequestFilter useragentFilter = new RequestFilter() {
                @Override
                public void filter(RequestContext requestContext) {
                    String useragent = WKManager.getUserAgent(mContext);
                    requestContext.getRequestBuilder().header("ua", useragent);
                }
            };
            wrappedListener.addBeforeFiler(useragentFilter);
        }

        CloudSettingIService service = ServiceFactory.get(CloudSettingIService.class);
        service.updateCloudSettings(model, wrappedListener);
    }
}
