/*
 * Process-wide static registry for IM client settings. It holds the environment choice, a
 * user-agent string built from device data plus an optional custom suffix, per-module version
 * numbers, keyed data fetchers, and an app key that is read lazily from manifest meta-data
 * "wk.appKey" unless set explicitly. All state lives in static fields shared by every caller.
 * registerConnectionListener adapts LWP network callbacks to a ConnectionListener.
 */
package com.alibaba.wukong;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.wukong.utils.AndroidTools;
import com.alibaba.wukong.utils.Utils;
import com.laiwang.protocol.android.LWP;
import com.laiwang.protocol.android.NetworkListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WKManager {
    /**
     * Starts as ONLINE and changes only through setEnvironment.
     */
    protected static WKConstants.Environment mEnv = WKConstants.Environment.ONLINE;
    /*
     * <模块名, 版本号>
     */
    private static final Map<String, Integer> mWKModules = new HashMap<String, Integer>();

    /**
     * <key, DataFetcher>
     */
    private static final Map<String, DataFetcher> mDataFetchers = new HashMap<String, DataFetcher>();

    /**
     * Null or empty means no suffix is added to the user agent.
     */
    private static String mCustomUA = null;

    /**
     * Cached app key; while null or empty, getAppKey queries the manifest meta-data again.
     */
    private static String mAppKey = null;

    /**
     * Supplier called on every getDataValue lookup for its key; the result is not cached.
     */
    public static interface DataFetcher {
        Object fetch();
    }

    /**
     * 环境选择
     *
     * @param env
     */
    public static void setEnvironment(WKConstants.Environment env) {
        mEnv = env;
    }

    /**
     * 获取当前环境
     *
     * @return <code>Environment</code> 环境
     */
    public static WKConstants.Environment getEnvironment() {
        return mEnv;
    }

    public static void setCustomUserAgent(String uaString) {
        mCustomUA = uaString;
    }

    /**
     * Produces "Android/<release> (<brand> <model>;<locale>) App/<versionName>", with brand and
     * model passed through Utils.utf8Encode. For example, release 10, locale en_US, version 1.2.0
     * and custom "X" give "Android/10 (<brand> <model>;en_US) App/1.2.0 X".
     */
    public static String getUserAgent(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("Android/");
        sb.append(Build.VERSION.RELEASE);
        sb.append(" (");
        sb.append(Utils.utf8Encode(Build.BRAND));
        sb.append(" ");
        sb.append(Utils.utf8Encode(Build.MODEL));
        sb.append(";");
        sb.append(Locale.getDefault().toString());
        sb.append(") App/");
        sb.append(AndroidTools.getVersionName(context));

        // Skipping an empty suffix avoids a trailing space.
        if (!TextUtils.isEmpty(mCustomUA)) {
            sb.append(" ").append(mCustomUA);
        }

        return sb.toString();
    }

    /**
     * 注册连接状态接口
     *
     * @param listener
     */
    public static void registerConnectionListener(final ConnectionListener listener) {
        // Each call registers a new wrapper with LWP. Only connect and disconnect are forwarded,
        // and the disconnect exception is dropped in favour of an empty string.
        LWP.addNetworkListener(new NetworkListener() {
            @Override
            public void onNetworkUnavailable() {

            }

            @Override
            public void onConnectFailed(Exception e) {

            }

            @Override
            public void onRequest(long id, long duration, String result) {

            }

            @Override
            public void onDisconnected(Exception e) {
                listener.onDisconnected("");
            }

            @Override
            public void onConnected() {
                listener.onConnected();
            }
        });
    }

    /**
     * 设置IM内部模块版本号
     *
     * @param name
     * @param version
     */
    public static void setVersion(String name, int version) {
        // Null or empty names are ignored; a repeated name overwrites its earlier version.
        if (!TextUtils.isEmpty(name)) {
            mWKModules.put(name, version);
        }
    }

    public static Map<String, Integer> getWKModules() {
        // Returns the live map itself, so changes made by the caller alter the registry.
        return mWKModules;
    }

    public static void addDataFetcher(String key, DataFetcher dataFetcher) {
        // A null or empty key or a null fetcher is silently ignored; a repeated key replaces the
        // earlier fetcher.
        if (!TextUtils.isEmpty(key) && dataFetcher != null) {
            mDataFetchers.put(key, dataFetcher);
        }
    }

    /**
     * Gives null for an empty key, an unregistered key, or a fetcher that returns null.
     */
    public static Object getDataValue(String key) {
        Object data = null;
        if (!TextUtils.isEmpty(key)) {
            DataFetcher fetcher = mDataFetchers.get(key);
            if (fetcher != null) {
                data = fetcher.fetch();
            }
        }

        return data;
    }

    public static String getAppKey(Context context) {
        // A non-empty value from setAppKey wins over meta-data, and setAppKey(null) forces a
        // reread on the next call.
        if (TextUtils.isEmpty(mAppKey)) {
            mAppKey = AndroidTools.getMetaData(context, "wk.appKey");
        }

        return mAppKey;
    }

    public static void setAppKey(String appKey) {
        mAppKey = appKey;
    }
}
