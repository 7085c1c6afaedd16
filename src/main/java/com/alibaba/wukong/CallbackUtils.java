/*
 * Sends results to Callback implementations on the main thread, through one Handler built on the
 * main Looper.
 */
package com.alibaba.wukong;

import android.os.Handler;
import android.os.Looper;

/**
 * Delivers results on the main thread. A null callback is ignored.
 */
public class CallbackUtils {

    /**
     * Built with an explicit main Looper, so class loading on any thread gives a working handler.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private CallbackUtils() {
    }

    public static <T> void onSuccess(final Callback<T> callback, final T data) {
        if (callback != null) {
            // When already on the main thread the callback runs before onSuccess returns, so the
            // caller's next statement comes after it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(data);
                }
            });
        }
    }

    public static void onException(final Callback<?> callback, final String code, final String reason) {
        if (callback != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onException(code, reason);
                }
            });
        }
    }

    /**
     * Runs at once when called on the main thread, else posts to it.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            // Otherwise the callback runs later, after the main thread finishes its current
            // message.
            sMainHandler.post(runnable);
        }
    }
}
