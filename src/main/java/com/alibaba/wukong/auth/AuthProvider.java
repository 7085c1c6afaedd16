/*
 * Every sign-in path turns its parameters into a LoginModel for signIn, which sends it to OAuthI;
 * the returned TokenModel becomes an AuthInfo that bind registers on the connection before it is
 * saved. loginWithToken skips OAuthI and goes straight to bind. mSigningIn is set by a
 * compareAndSet at the start and cleared after a successful bind or in Reply.caught when any
 * sign-in step fails. mAuthInfo is the shared current state: save writes preferences and then
 * swaps the reference. Later binds on reconnect go through subscribe, which refreshes the token
 * when the server refuses it.
 */
package com.alibaba.wukong.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.WKConstants.ErrorCode;
import com.alibaba.wukong.idl.auth.client.OAuthI;
import com.alibaba.wukong.idl.auth.models.LoginModel;
import com.alibaba.wukong.idl.auth.models.TokenModel;
import com.alibaba.wukong.im.utils.Utils;
import com.laiwang.idl.client.RequestHandler;
import com.laiwang.idl.client.ServiceFactory;
import com.laiwang.idl.service.ResultError;
import com.laiwang.protocol.android.LWP;
import com.laiwang.protocol.core.Request;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Signs the account in through the OAuthI calls, then binds the connection to its token with the
 * "/reg" request. The AuthInfo is kept in preferences, so a login outlives a restart. LOGIN,
 * LOGOUT and KICKOUT go out as local broadcasts after the AuthInfo has changed. One sign-in runs at
 * a time: another one meanwhile fails with "100".
 */
class AuthProvider {
    private static final String TAG = "AuthProvider";

    static final String ACTION_LOGIN = "com.alibaba.wukong.auth.LOGIN";
    static final String ACTION_LOGOUT = "com.alibaba.wukong.auth.LOGOUT";
    static final String ACTION_KICKOUT = "com.alibaba.wukong.auth.KICKOUT";

    private static final String PREFS = "wk_auth";

    private final Context mContext;
    private final SharedPreferences mPrefs;
    /**
     * compareAndSet lets only one caller in; every path that sets it ends in bind or a Reply built
     * with signIn true, and both clear it.
     */
    private final AtomicBoolean mSigningIn = new AtomicBoolean();
    /**
     * AuthProvider always replaces it whole and never edits it in place, so a reader that takes
     * one snapshot sees matching fields.
     */
    private volatile AuthInfo mAuthInfo;

    AuthProvider(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        AuthInfo info = new AuthInfo();
        // With nothing stored openId is 0 and every string null, which isLogin reads as signed
        // out.
        info.openId = mPrefs.getLong("openId", 0);
        info.domain = mPrefs.getString("domain", null);
        info.nickname = mPrefs.getString("nickname", null);
        info.accessToken = mPrefs.getString("accessToken", null);
        info.refreshToken = mPrefs.getString("refreshToken", null);
        mAuthInfo = info;
    }

    void login(LoginParam param, Callback<AuthInfo> callback) {
        LoginModel model = new LoginModel();
        model.openId = param.openId;
        model.secretToken = param.secretToken;
        model.appKey = param.appKey;
        model.domain = param.domain;
        // false selects OAuthI.login; only loginWithALogin passes true.
        signIn(model, false, callback);
    }

    void auth(AuthParam param, boolean register, Callback<AuthInfo> callback) {
        LoginModel model = new LoginModel();
        model.appKey = param.appKey;
        model.domain = param.domain;
        model.mobile = param.mobile;
        model.password = param.password;
        model.register = register;
        signIn(model, false, callback);
    }

    void sendLoginSms(SmsParam param, final Callback<Void> callback) {
        LoginModel model = new LoginModel();
        model.appKey = param.appKey;
        model.domain = param.domain;
        model.mobile = param.mobile;
        // signIn false: this call never takes mSigningIn, so a failure must not clear a sign-in
        // that is running; nothing is saved on success.
        ServiceFactory.get(OAuthI.class).sendLoginSms(model, new Reply<Void>(callback, false) {
            @Override
            public void onSuccess(Void result) {
                CallbackUtils.onSuccess(callback, null);
            }
        });
    }

    void loginBySms(SmsParam param, Callback<AuthInfo> callback) {
        LoginModel model = new LoginModel();
        model.appKey = param.appKey;
        model.domain = param.domain;
        model.mobile = param.mobile;
        model.code = param.code;
        signIn(model, false, callback);
    }

    void loginWithALogin(ALoginParam param, Callback<AuthInfo> callback) {
        LoginModel model = new LoginModel();
        model.appKey = param.appKey;
        model.domain = param.domain;
        model.ticket = param.ticket;
        signIn(model, true, callback);
    }

    void loginWithToken(TokenParam param, Callback<AuthInfo> callback) {
        // The same flag as signIn, because this path also ends in bind, whose Reply clears it.
        if (!mSigningIn.compareAndSet(false, true)) {
            CallbackUtils.onException(callback, ErrorCode.ERR_CODE_TRYING, ErrorCode.ERR_DESC_TRYING);
            return;
        }
        AuthInfo info = new AuthInfo();
        info.openId = param.openId;
        info.domain = param.domain;
        info.accessToken = param.accessToken;
        // nickname stays null, since no TokenModel is fetched.
        info.refreshToken = param.refreshToken;
        bind(info, callback);
    }

    /** OAuthI.alogin for a ticket, else OAuthI.login. */
    private void signIn(LoginModel model, boolean ticket, final Callback<AuthInfo> callback) {
        if (!mSigningIn.compareAndSet(false, true)) {
            CallbackUtils.onException(callback, ErrorCode.ERR_CODE_TRYING, ErrorCode.ERR_DESC_TRYING);
            return;
        }
        // signIn true, so a refused or failed OAuthI call frees the flag for the next attempt.
        Reply<TokenModel> reply = new Reply<TokenModel>(callback, true) {
            @Override
            public void onSuccess(TokenModel token) {
                AuthInfo info = new AuthInfo();
                info.openId = Utils.longValue(token.openId);
                info.domain = token.domain;
                info.nickname = token.nickname;
                info.accessToken = token.accessToken;
                info.refreshToken = token.refreshToken;
                bind(info, callback);
            }
        };
        if (ticket) {
            ServiceFactory.get(OAuthI.class).alogin(model, reply);
        } else {
            ServiceFactory.get(OAuthI.class).login(model, reply);
        }
    }

    /** Binds the connection to the new token; only then is the AuthInfo kept and LOGIN sent. */
    private void bind(final AuthInfo info, final Callback<AuthInfo> callback) {
        // If registration fails nothing is saved and the old AuthInfo stays current.
        register(info.accessToken, new Reply<Object>(callback, true) {
            @Override
            public void onSuccess(Object result) {
                // Saving before clearing the flag means no new sign-in starts while this one is
                // still writing; LOGIN receivers and the callback then read the new AuthInfo.
                save(info);
                mSigningIn.set(false);
                broadcast(ACTION_LOGIN);
                CallbackUtils.onSuccess(callback, info);
            }
        });
    }

    private void register(String token, RequestHandler<Object> handler) {
        LWP.send(new Request.Builder("/reg").header("token", token), handler);
    }

    /** Binds the connection to the kept token (on connect); a refused token is refreshed. */
    void subscribe(String token) {
        // Not a sign-in: a plain handler, so failures are only logged and never reach a Callback
        // or mSigningIn.
        register(token, new RequestHandler<Object>() {
            @Override
            public void onSuccess(Object result) {
                Log.d(TAG, "connection bound");
            }

            @Override
            public void caught(ResultError error, Throwable cause) {
                Log.w(TAG, "bind failed", cause);
                // A null error means a transport failure, which does not trigger a refresh; only
                // the unauthorized code does.
                if (error != null && ErrorCode.ERR_CODE_UNAUTHORIZED.equals(error.code)) {
                    refreshToken();
                }
            }
        });
    }

    void refreshToken() {
        // Snapshot of the account that the refresh is for.
        final AuthInfo current = mAuthInfo;
        TokenModel model = new TokenModel();
        model.openId = current.openId;
        model.domain = current.domain;
        model.refreshToken = current.refreshToken;
        ServiceFactory.get(OAuthI.class).refreshToken(model, new RequestHandler<TokenModel>() {
            @Override
            public void onSuccess(TokenModel token) {
                // Identity check: any save in between, such as login, logout, kickout or
                // setNickname, replaces the reference, and the result is dropped.
                if (mAuthInfo != current) {
                    return;
                }
                // Keeps openId, domain and nickname; only the two tokens change before the new
                // access token is bound.
                AuthInfo info = copy(current);
                info.accessToken = token.accessToken;
                info.refreshToken = token.refreshToken;
                save(info);
                subscribe(info.accessToken);
            }

            @Override
            public void caught(ResultError error, Throwable cause) {
                // On failure the stored tokens stay as they are.
                Log.w(TAG, "token refresh failed: " + (error == null ? cause : error.code + " " + error.reason));
            }
        });
    }

    void autoLogin(long openId) {
        AuthInfo info = mAuthInfo;
        // Binds only when the stored account matches and has a token; after logout openId is 0 but
        // accessToken is null, so autoLogin(0) does nothing.
        if (info.openId == openId && info.accessToken != null) {
            subscribe(info.accessToken);
        }
    }

    void logout() {
        // A fresh AuthInfo writes openId 0 and null strings; SharedPreferences removes a key given
        // null, so no tokens stay stored.
        save(new AuthInfo());
        broadcast(ACTION_LOGOUT);
    }

    /** The server signed this connection out (KickoutHandler). */
    void kickout() {
        save(new AuthInfo());
        broadcast(ACTION_KICKOUT);
    }

    /**
     * Sends a kickout request through OAuthI; the local AuthInfo is left untouched.
     */
    void doKickout(int type, String message, final Callback<Void> callback) {
        ServiceFactory.get(OAuthI.class).kickout(type, message, new Reply<Void>(callback, false) {
            @Override
            public void onSuccess(Void result) {
                CallbackUtils.onSuccess(callback, null);
            }
        });
    }

    boolean isLogin() {
        // Depends only on openId; the tokens are not checked.
        return mAuthInfo.openId != 0;
    }

    AuthInfo getAuthInfo() {
        return mAuthInfo;
    }

    String getAccessToken() {
        return mAuthInfo.accessToken;
    }

    /**
     * Synchronized so two first calls cannot create two ids; apply updates the in-memory value at
     * once, and save never touches this key, so the id survives logout.
     */
    synchronized String getDeviceId() {
        String id = mPrefs.getString("deviceId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            mPrefs.edit().putString("deviceId", id).apply();
        }
        return id;
    }

    void setNickname(String name) {
        // Copy-on-write keeps earlier snapshots unchanged; the new name is stored locally only.
        AuthInfo info = copy(mAuthInfo);
        info.nickname = name;
        save(info);
    }

    private static AuthInfo copy(AuthInfo from) {
        AuthInfo info = new AuthInfo();
        info.openId = from.openId;
        info.domain = from.domain;
        info.nickname = from.nickname;
        info.accessToken = from.accessToken;
        info.refreshToken = from.refreshToken;
        return info;
    }

    /**
     * Synchronized so two saves cannot mix their writes and swaps; commit writes before mAuthInfo
     * changes, and callers broadcast only after it returns.
     */
    private synchronized void save(AuthInfo info) {
        mPrefs.edit().putLong("openId", info.openId).putString("domain", info.domain)
                .putString("nickname", info.nickname).putString("accessToken", info.accessToken)
                .putString("refreshToken", info.refreshToken).commit();
        mAuthInfo = info;
    }

    private void broadcast(String action) {
        // The Intent stays inside this process and is delivered on the main thread after this call
        // returns.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(action));
    }

    /** Reports a refused or failed call to the callback; "408" when it timed out. */
    private abstract class Reply<T> implements RequestHandler<T> {
        private final Callback<?> mCallback;
        private final boolean mSignIn;

        Reply(Callback<?> callback, boolean signIn) {
            mCallback = callback;
            mSignIn = signIn;
        }

        @Override
        public void caught(ResultError error, Throwable cause) {
            if (mSignIn) {
                mSigningIn.set(false);
            }
            // A server error code wins over the cause; for example SocketTimeoutException is an
            // IOException, not a TimeoutException, so it is reported as a broken network.
            if (error != null) {
                CallbackUtils.onException(mCallback, error.code, error.reason);
            } else if (cause instanceof TimeoutException) {
                CallbackUtils.onException(mCallback, ErrorCode.ERR_CODE_REQUEST_TIMEOUT,
                        ErrorCode.ERR_DESC_REQUEST_TIMEOUT);
            } else if (cause instanceof IOException) {
                CallbackUtils.onException(mCallback, ErrorCode.ERR_CODE_NETWORK_BROKEN,
                        ErrorCode.ERR_DESC_NETWORK_BROKEN);
            } else {
                // The reason is the cause's text, or "null" when there is no cause.
                CallbackUtils.onException(mCallback, ErrorCode.ERR_CODE_UNKNOWN, String.valueOf(cause));
            }
        }
    }
}
