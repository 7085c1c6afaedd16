/*
 * Shared helpers for IM tests. launch starts the SDK, moves Doraemon to the current test's
 * Application, signs out any user left from an earlier test, starts ImServer and waits until
 * ConnectionStatus reports connected. login and Result turn the SDK's asynchronous Callback into a
 * string outcome, "ok" or "code reason". All waiting goes through waitFor, which polls a condition
 * while draining the main looper so that callbacks posted there can run.
 */
package com.alibaba.wukong.im;

import android.content.Context;
import android.os.Looper;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.wukong.Callback;
import com.alibaba.wukong.auth.AuthInfo;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.auth.LoginParam;
import com.alibaba.wukong.im.base.IMService;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import standin.im.ImServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the IM stand-in server and the SDK (once per test JVM, as an app process does), signed out,
 * and waits for the SDK's threads while running the main looper.
 */
public class ImTestSupport {
    public static final String DOMAIN = "dorlafen";

    public static ImServer launch() throws Exception {
        IMEngine.launch(RuntimeEnvironment.getApplication());
        // each test has a new Application: lifecycle callbacks move to it
        Doraemon.init(RuntimeEnvironment.getApplication());
        AuthService auth = AuthService.getInstance();
        // A login left over from an earlier test in the same JVM is cleared, so every test starts
        // signed out.
        if (auth.isLogin()) {
            auth.logout();
        }
        ImServer server = ImServer.start();
        // Waits up to waitFor's ten seconds for the connection; if it never comes, the assertion
        // in waitFor fails the test.
        waitFor(() -> ConnectionStatus.isConnected());
        return server;
    }

    /** The application context the SDK was launched with. */
    public static Context sdkContext() {
        return IMService.getInstance().getIMContext().context;
    }

    /** Signs in with LoginParam as the app does; returns "ok" or the failure's code and reason. */
    public static String login(long openId, String secret) throws Exception {
        LoginParam param = new LoginParam();
        param.openId = openId;
        param.secretToken = secret;
        param.appKey = "dorlafen-app";
        param.domain = DOMAIN;
        // Set by whichever of onSuccess or onException fires; onProgress leaves it null, so the
        // wait below continues.
        final AtomicReference<String> result = new AtomicReference<String>();
        AuthService.getInstance().login(param, new Callback<AuthInfo>() {
            @Override
            public void onSuccess(AuthInfo data) {
                result.set("ok");
            }

            @Override
            public void onException(String code, String reason) {
                result.set(code + " " + reason);
            }

            @Override
            public void onProgress(AuthInfo data, int progress) {
            }
        });
        // Returns the outcome instead of throwing, so tests can also assert on failure codes and
        // reasons.
        waitFor(() -> result.get() != null);
        return result.get();
    }

    /** Result of an SDK call: "ok", or "code reason". */
    public static class Result<T> implements Callback<T> {
        /**
         * Both fields are volatile because callbacks may arrive on SDK threads while the test
         * thread polls. onSuccess writes data before outcome, so once outcome is non-null, data is
         * already visible.
         */
        public volatile String outcome;
        public volatile T data;

        @Override
        public void onSuccess(T d) {
            data = d;
            outcome = "ok";
        }

        @Override
        public void onException(String code, String reason) {
            outcome = code + " " + reason;
        }

        @Override
        public void onProgress(T d, int progress) {
        }

        /**
         * Returns this so a call can be chained, for example r.await().outcome.
         */
        public Result<T> await() throws Exception {
            waitFor(() -> outcome != null);
            return this;
        }
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is ten seconds. Each round sleeps 5 ms, then runs every due main-looper
        // task, because Robolectric runs callbacks posted to the main thread only when the looper
        // is idled.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more after the loop, so a timeout fails with an assertion instead of
        // returning quietly.
        assertTrue(condition.call());
    }
}
