/*
 * Exposes authentication as a process-wide singleton that forwards each operation to an
 * AuthProvider created during initialization. Either init or initWithoutService must run first.
 * That call records the module version, builds the provider on the application context, starts LWP
 * with either a new AuthExtension or a caller-supplied extension, and subscribes a KickoutHandler
 * to "/push/kickout". Until then, public operations throw IllegalStateException, while the
 * package-level token helpers, latestAuthInfo and setNickname return null or do nothing.
 */
package com.alibaba.wukong.auth;

import android.content.Context;
import android.util.Log;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.WKManager;
import com.laiwang.protocol.android.Extension;
import com.laiwang.protocol.android.LWP;

public final class AuthService {
    private static final String TAG = "AuthService";

    private AuthProvider authProvider;

    public static final String VERSION = "2.1.2.2";
    public static final int VERSION_INT = 9;
    private static final String VERSION_MODULE = "au";

    private AuthService() {
        // do nothing.
    }

    /**
     * This is the holder idiom: the instance is created when getInstance first touches this class,
     * and JVM class initialization makes that creation happen once even across threads.
     */
    static class InstanceHolder {
        public static AuthService sInstance = new AuthService();

        private InstanceHolder() {
        }
    }

    public static AuthService getInstance() {
        return InstanceHolder.sInstance;
    }

    /**
     * The synchronized null check makes initialization idempotent: a second call, or a call after
     * initWithoutService, is ignored.
     */
    public synchronized void init(Context context) {
        if (authProvider == null) {
            doInit(context, true, null);
            Log.d(TAG, "init success.");
        }
    }

    public synchronized void initWithoutService(Context context,
            final Extension extension) {
        if (authProvider == null) {
            doInit(context, false, extension);
            Log.d(TAG, "init success with service.");
        }
    }

    private void doInit(Context context, boolean serviceEnabled, final Extension extension) {
        WKManager.setVersion(VERSION_MODULE, VERSION_INT);

        // Using the application context keeps the provider and extension from holding an Activity
        // that the caller may have passed in.
        Context applicationContext = context.getApplicationContext();
        authProvider = new AuthProvider(applicationContext);
        if (serviceEnabled) {
            LWP.initialize(applicationContext, new AuthExtension(applicationContext));
        } else {
            LWP.initializeWithoutService(applicationContext, extension);
        }
        // The kickout subscription is made in both modes, so kickout pushes reach the provider
        // however LWP was started.
        LWP.subscribe("/push/kickout", new KickoutHandler(authProvider));
    }

    /**
     * authProvider doubles as the initialized flag and is only ever set in doInit, so
     * initialization happens at most once per process.
     */
    private void checkInitialize() {
        if (authProvider == null) {
            throw new IllegalStateException("init should be invoked first!");
        }
    }

    /**
     * 登录
     * @param loginParam 登录参数
     * @param callback 回调函数
     */
    public void login(final LoginParam loginParam, final Callback<AuthInfo> callback) {
        checkInitialize();
        authProvider.login(loginParam, callback);
    }

    /**
     * 注销
     */
    public void logout() {
        checkInitialize();
        // The provider logs out first and the LWP connection second.
        authProvider.logout();
        LWP.logout();
    }

    /**
     * 判断登录状态
     */
    public boolean isLogin() {
        checkInitialize();
        return authProvider.isLogin();
    }

    /**
     * 获取最近的授权信息，未初始化时返回 null
     */
    public AuthInfo latestAuthInfo() {
        // Unlike login or isLogin, this never throws. AuthExtension.vipParams depends on that,
        // because it may run before init and treats null as no identity.
        return authProvider == null ? null : authProvider.getAuthInfo();
    }

    /**
     * Get device id.
     */
    String getDeviceId() {
        return authProvider == null ? null : authProvider.getDeviceId();
    }

    /**
     * Get access token.
     */
    String getAccessToken() {
        return authProvider == null ? null : authProvider.getAccessToken();
    }

    /**
     * Subscribe by access token.
     */
    void subscribe(String modifyToken) {
        if (authProvider != null) {
            authProvider.subscribe(modifyToken);
        }
    }

    /**
     * Refresh the access token.
     */
    void refreshToken() {
        if (authProvider != null) {
            authProvider.refreshToken();
        }
    }

    /**
     * 自动登录
     */
    public void autoLogin(final long openId) {
        checkInitialize();
        authProvider.autoLogin(openId);
    }

    /**
     * 注册
     */
    public void register(final AuthParam authParam, final Callback<AuthInfo> callback) {
        checkInitialize();
        // register and the AuthParam login share AuthProvider.auth and differ only in the flag,
        // which is true for register and false for login.
        authProvider.auth(authParam, true, callback);
    }

    /**
     * 登录
     */
    public void login(final AuthParam authParam, final Callback<AuthInfo> callback) {
        // The login overloads are chosen by the parameter's static type, so a bare null argument
        // does not compile without a cast.
        checkInitialize();
        authProvider.auth(authParam, false, callback);
    }

    /**
     * 发送验证码
     */
    public void sendLoginSms(final SmsParam smsParam, final Callback<Void> callback) {
        checkInitialize();
        authProvider.sendLoginSms(smsParam, callback);
    }

    /**
     * 短信验证码登陆
     */
    public void loginBySms(final SmsParam smsParam, final Callback<AuthInfo> callback) {
        checkInitialize();
        authProvider.loginBySms(smsParam, callback);
    }

    /**
     * ALoginParam 登录
     */
    public void login(final ALoginParam alParam, final Callback<AuthInfo> callback) {
        checkInitialize();
        authProvider.loginWithALogin(alParam, callback);
    }

    /**
     * 设置昵称
     */
    public void setNickname(final String name) {
        if (authProvider != null) {
            authProvider.setNickname(name);
        }
    }

    /**
     * 强制踢出登陆
     */
    public void kickout(final int type, final String message, final Callback<Void> callback) {
        checkInitialize();
        authProvider.doKickout(type, message, callback);
    }

    /**
     * token 登录
     */
    public void login(final TokenParam loginParam, final Callback<AuthInfo> callback) {
        checkInitialize();
        authProvider.loginWithToken(loginParam, callback);
    }
}
