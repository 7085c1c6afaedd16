/*
 * Plugs the auth layer into the laiwang protocol client by overriding the hooks of its Extension
 * base class. The app key, trace token and module version string are held in this object. The
 * access token, device id and login identity are read live from the AuthService singleton each
 * time a map is built. Token callbacks hand work back to AuthService, and they do nothing until
 * AuthService has been initialized.
 */
package com.alibaba.wukong.auth;

import android.content.Context;

import com.alibaba.wukong.WKConstants;
import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.utils.AndroidTools;
import com.alibaba.wukong.utils.Utils;
import com.laiwang.protocol.android.Extension;
import com.laiwang.protocol.android.TokenListener;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthExtension extends Extension {

    protected Context mContext;

    private String appKey;
    private String traceToken;
    private String mVersion;

    public AuthExtension(Context ctx) {
        mContext = ctx;
        initData();
    }

    /**
     * Any exception is only printed, which leaves appKey and traceToken null, so later header maps
     * carry nulls instead of construction failing.
     */
    private void initData() {
        try {
            appKey = WKManager.getAppKey(mContext);
            traceToken = AndroidTools.getMetaData(mContext, "wk.traceToken");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected String getAppKey() {
        return appKey;
    }

    protected String getTraceToken() {
        return traceToken;
    }

    /**
     * The string is computed on first use and cached under this object's lock, so modules
     * registered after the first call never appear in "ver" or "wv".
     */
    private synchronized String getVersion() {
        if (mVersion == null) {
            mVersion = InnerWKManager.getWKVersion();
        }
        return mVersion;
    }

    static class InnerWKManager extends WKManager {
        private InnerWKManager() {
        }

        /** Joins the registered modules as "name:version" pairs separated by commas. */
        public static String getWKVersion() {
            // With modules {a=1, b=2} the result is "a:1,b:2". The order follows the map's
            // iteration order, and with no modules the result is an empty string.
            StringBuilder sb = new StringBuilder();
            boolean isFirst = true;
            for (Map.Entry<String, Integer> entry : WKManager.getWKModules().entrySet()) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    sb.append(",");
                }
                sb.append(entry.getKey()).append(":").append(entry.getValue());
            }
            return sb.toString();
        }
    }

    /**
     * update vip params, also update uid.
     */
    @Override
    protected final Map<String, String> vipParams() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("ver", getVersion());
        map.put("appkey", getAppKey());
        // The sandbox key is added only in the sandbox environment; elsewhere it is absent rather
        // than "false".
        if (WKManager.getEnvironment() == WKConstants.Environment.SANDBOX) {
            map.put("sandbox", "true");
        }
        // Besides building the map, this sets the protocol's global _UID: openId 123 with domain
        // "d" gives "123@d". If there is no auth info, or openId is 0, the previous _UID is left
        // untouched.
        AuthInfo authInfo = AuthService.getInstance().latestAuthInfo();
        long openId = authInfo == null ? 0L : authInfo.getOpenId();
        if (openId != 0L) {
            com.laiwang.protocol.Config._UID = openId + "@" + authInfo.getDomain();
        }
        return map;
    }

    @Override
    public URI defaultServerURI() {
        // The environment's numeric value indexes DEFAULT_SERVER_URL, so it must be 0 or 1; any
        // other value throws ArrayIndexOutOfBoundsException.
        int env = WKManager.getEnvironment().getValue();
        return URI.create(Config.DEFAULT_SERVER_URL[env]);
    }

    @Override
    public final Map<String, byte[]> pubkeys() {
        return PubKeys.getKeys();
    }

    @Override
    public final String vhost() {
        return "WK";
    }

    static class Config {
        private static final String[] DEFAULT_SERVER_URL = new String[] {
                // online environment.
                "lws://im.example:443",
                // sandbox environment.
                "lws://im-sandbox.example:443"
        };

        private Config() {
            // do nothing.
        }
    }

    @Override
    public final Map<String, String> cacheHeaders() {
        // A new map is built on every call, so the token, device id and set-ver always reflect the
        // current AuthService and WKManager state.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("token", AuthService.getInstance().getAccessToken());
        headers.put("ua", WKManager.getUserAgent(mContext));
        headers.put("did", AuthService.getInstance().getDeviceId());
        /** 插入appKey */
        headers.put("app-key", getAppKey());
        /** 插入traceToken */
        headers.put("trace", Utils.utf8Encode(getTraceToken()));
        /** 插入版本信息 */
        headers.put("wv", getVersion());
        Object obj = WKManager.getDataValue("set-ver");
        if (obj != null) {
            headers.put("set-ver", obj.toString());
        }
        return headers;
    }

    @Override
    public final Map<String, String> authHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        // Only the optional sync value goes into the auth headers; if none is stored, the map is
        // empty.
        Object value = WKManager.getDataValue("sync");
        if (value != null) {
            headers.put("sync", value.toString());
        }
        return headers;
    }

    @Override
    public final List<String> noAuthUris() {
        // Arrays.asList gives a fixed-size list, so adding or removing entries throws
        // UnsupportedOperationException.
        return Arrays.asList("/r/OAuthI/refreshToken", "/r/OAuthI/login", "/r/OAuthI/sendLoginSms",
                "/r/OAuthI/alogin");
    }

    @Override
    public final void tokenRequired() {
        // When there is no token, including before AuthService is initialized, nothing is
        // subscribed.
        String token = AuthService.getInstance().getAccessToken();
        if (token != null) {
            AuthService.getInstance().subscribe(token);
        }
    }

    @Override
    public final void tokenInvalid() {
        String token = AuthService.getInstance().getAccessToken();
        if (token != null) {
            AuthService.getInstance().refreshToken();
        }
    }

    @Override
    public final void tokenAuthResult(TokenListener.AuthResult authResult) {
        // do nothing
    }

    @Override
    public final String authUri() {
        return "/reg";
    }
}
