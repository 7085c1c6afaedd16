// Stand-in for com.taobao.statistic.TBS (analytics service, not served): each call is written to the Android log
// and nothing else happens.
package com.taobao.statistic;

import android.app.Application;
import android.util.Log;

import java.util.Arrays;

public class TBS {
    private static void log(String call, Object... args) {
        Log.d("TBS", call + Arrays.deepToString(args));
    }

    public static void setEnvironment(Application application) {
        log("setEnvironment", application);
    }

    public static void turnDebug() {
        log("turnDebug");
    }

    public static void setChannel(String channel) {
        log("setChannel", channel);
    }

    public static void setKey(String appKey, String secret) {
        log("setKey", appKey);
    }

    public static void turnOnSecuritySDKSupport() {
        log("turnOnSecuritySDKSupport");
    }

    public static void init() {
        log("init");
    }

    public static void uninit() {
        log("uninit");
    }

    public static void updateUserAccount(String account) {
        log("updateUserAccount", account);
    }

    public static void userRegister(String loginName) {
        log("userRegister", loginName);
    }

    public static class CrashHandler {
        public static void disableEffect() {
            log("CrashHandler.disableEffect");
        }

        public static void setSubmitToSystemFlag() {
            log("CrashHandler.setSubmitToSystemFlag");
        }

        public static void turnOff() {
            log("CrashHandler.turnOff");
        }
    }

    public static class Adv {
        public static void ctrlClicked(CT type, String name, String... args) {
            log("Adv.ctrlClicked", type, name, args);
        }

        public static void enter(String page, String... args) {
            log("Adv.enter", page, args);
        }

        public static void leave(String page, String... args) {
            log("Adv.leave", page, args);
        }

        public static void forceUpload() {
            log("Adv.forceUpload");
        }
    }

    public static class Page {
        public static void itemSelected(CT type, String name, int value) {
            log("Page.itemSelected", type, name, value);
        }
    }

    public static class Ext {
        public static void commitEvent(int eventId, Object arg1, Object arg2) {
            log("Ext.commitEvent", eventId, arg1, arg2);
        }

        public static void commitEvent(String page, int eventId, Object arg1, Object arg2, Object arg3,
                String... args) {
            log("Ext.commitEvent", page, eventId, arg1, arg2, arg3, args);
        }
    }
}
