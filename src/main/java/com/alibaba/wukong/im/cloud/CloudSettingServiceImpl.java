/*
 * Implements the public cloud setting API on top of CloudSettingRpc, CloudSettingPref and the
 * event poster held by IMService. Updates run as RpcTasks on the IM context's executor: the task
 * builds a model with the current user and domain and sends it through the RPC. On success it
 * merges the returned setting into local preferences and stores its version. Reads never contact
 * the server; their RpcTasks only query the local preference store. Module names beginning with
 * wk_ are reserved for updateWKSetting and getWKSetting, which map the LOCALE and XPN types onto
 * fixed module and key pairs.
 */
package com.alibaba.wukong.im.cloud;

import android.text.TextUtils;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.WKConstants.ErrorCode;
import com.alibaba.wukong.idl.im.models.CloudSettingModel;
import com.alibaba.wukong.im.CloudSetting;
import com.alibaba.wukong.im.CloudSettingImpl;
import com.alibaba.wukong.im.CloudSettingListener;
import com.alibaba.wukong.im.CloudSettingService;
import com.alibaba.wukong.im.ImContext;
import com.alibaba.wukong.im.RpcTask;
import com.alibaba.wukong.im.base.IMService;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CloudSettingServiceImpl implements CloudSettingService {

    @Inject
    protected ImContext mIMContext;

    @Override
    public void updateString(String moduleName, String key, String value,
                               CloudSetting.EffectScopeType effectScope, Callback<CloudSetting> callback) {
        // 参数检查
        if (TextUtils.isEmpty(moduleName) || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)
                || effectScope == null || moduleName.toLowerCase().startsWith("wk_")) {
            CallbackUtils.onException(callback, ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_DESC_PARAMS);
            return;
        }
        doUpdateSetting(moduleName, key, value, effectScope, callback);
    }

    private void doUpdateSetting(final String moduleName, final String key, final String value,
                                 final CloudSetting.EffectScopeType scope,
                                 Callback<CloudSetting> callback) {
        // Shared by both update paths; the second RpcTask argument is true here and false for the
        // read-only tasks below.
        RpcTask<Void, CloudSettingImpl> task = new RpcTask<Void, CloudSettingImpl>(callback, true,
                mIMContext.getExecutor()) {
            @Override
            public void execute(Void param, Callback<CloudSettingImpl> rpcHandler) {
                // 发起RPC请求
                CloudSettingModel model = buildModel(moduleName, key, value, scope);
                CloudSettingRpc rpc = IMService.getInstance().getCloudSettingRpc();
                rpc.updateSettings(model, rpcHandler);
            }

            @Override
            public RpcResult postProcess(RpcResult rpcResult) {
                // Local state changes only on a successful, non-null result, and the version is
                // saved only when mergeSetting returned true, so a failed serialization leaves the
                // old version in place.
                if (rpcResult.success && rpcResult.result != null) {
                    // 更新本地缓存
                    boolean result = IMService.getInstance().getCloudSettingPref().mergeSetting(rpcResult.result);
                    if (result) {
                        IMService.getInstance().getCloudSettingPref().saveVersion(rpcResult.result.version);
                    }
                }
                return rpcResult;
            }
        };
        task.start();
    }

    @Override
    public void getString(final String moduleName, final String key, Callback<String> callback) {
        // 参数检查
        if (TextUtils.isEmpty(moduleName) || TextUtils.isEmpty(key)) {
            CallbackUtils.onException(callback, ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_DESC_PARAMS);
            return;
        }
        doGetString(moduleName, key, callback);
    }

    @Override
    public void getSettings(final String[] moduleNames,
                            final String[] keys,
                            Callback<List<CloudSetting>> callback) {
        // Only the array shapes are checked here; blank entries are skipped later by
        // CloudSettingPref.getSettings.
        if (moduleNames == null || keys == null || moduleNames.length != keys.length) {
            CallbackUtils.onException(callback, ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_DESC_PARAMS);
            return;
        }
        RpcTask<Void, List<CloudSetting>> task = new RpcTask<Void, List<CloudSetting>>(
                                            callback, false, mIMContext.getExecutor()) {
            @Override
            public void execute(Void param, Callback<List<CloudSetting>> rpcHandler) {
                List<CloudSetting> cloudSettings =
                    IMService.getInstance().getCloudSettingPref().getSettings(moduleNames, keys);
                // A null list, returned when preferences are not open, is passed on as a success.
                rpcHandler.onSuccess(cloudSettings);
            }
        };
        task.start();
    }

    private void doGetString(final String moduleName, final String key, Callback<String> callback) {
        RpcTask<Void, String> task = new RpcTask<Void, String>(callback, false, mIMContext.getExecutor()) {
            @Override
            public void execute(Void param, Callback<String> rpcHandler) {
                // Missing, unreadable or unparsable settings all surface as a successful null
                // value, not as an error.
                CloudSetting setting = IMService.getInstance().getCloudSettingPref().getSetting(moduleName, key);
                if (setting != null) {
                    rpcHandler.onSuccess(setting.getValue());
                } else {
                    rpcHandler.onSuccess(null);
                }
            }
        };
        task.start();
    }

    @Override
    public void updateWKSetting(WKSettingType type, String value, Callback<Void> callback) {
        switch (type) {
            case LOCALE:
                // The locale value is sent unchecked and scoped to the server only.
                doUpdateSetting("wk_locale", "lang", value, CloudSetting.EffectScopeType.SERVER,
                        wrapCallback(callback));
                break;
            case XPN:
                // Any value other than "0", including null or "false", is sent as "1".
                doUpdateSetting("wk_xpn", "switch", "0".equals(value) ? "0" : "1", CloudSetting.EffectScopeType.ALL,
                        wrapCallback(callback));
                break;
            default:
                CallbackUtils.onException(callback, ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_DESC_PARAMS);
                break;
        }
    }

    @Override
    public void getWKSetting(WKSettingType type, Callback<String> callback) {
        switch (type) {
            case LOCALE:
                doGetString("wk_locale", "lang", callback);
                break;
            case XPN:
                doGetString("wk_xpn", "switch", callback);
                break;
            default:
                CallbackUtils.onException(callback, ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_DESC_PARAMS);
                break;
        }
    }

    /**
     * Adapts a Void callback to the update path: the setting is dropped, progress is ignored, and
     * a null callback stays null.
     */
    private Callback<CloudSetting> wrapCallback(final Callback<Void> callback) {
        if (callback == null)   {
            return null;
        }
        return new Callback<CloudSetting>() {
            @Override
            public void onProgress(CloudSetting data, int progress) {
            }
            @Override
            public void onSuccess(CloudSetting data) {
                callback.onSuccess(null);
            }
            @Override
            public void onException(String code, String reason) {
                callback.onException(code, reason);
            }
        };
    }

    @Override
    public void addCloudSettingListener(CloudSettingListener listener) {
        // 直接调用本地的EventPoster
        IMService.getInstance().getCloudSettingEventPoster().addListener(listener);
    }

    @Override
    public void removeCloudSettingListener(CloudSettingListener listener) {
        // 直接调用本地的EventPoster
        IMService.getInstance().getCloudSettingEventPoster().removeListener(listener);
    }

    private CloudSettingModel buildModel(String moduleName, String key, String value,
                                             CloudSetting.EffectScopeType scope) {
        CloudSettingModel model = new CloudSettingModel();
        model.domainId = mIMContext.getDomain();
        model.openId = mIMContext.getUid();
        model.moduleName = moduleName;
        model.key = key;
        model.settingValue = value;
        // A null scope is encoded as UNKNOWN's numeric value.
        model.effectScope = scope == null ? CloudSetting.EffectScopeType.UNKNOWN.toValue(): scope.toValue();
        return model;
    }
}
