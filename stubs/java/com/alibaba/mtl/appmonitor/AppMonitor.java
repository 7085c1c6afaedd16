// Stand-in for com.alibaba.mtl.appmonitor.AppMonitor (analytics service, not served): each call is written to the
// Android log and nothing else happens.
package com.alibaba.mtl.appmonitor;

import android.app.Application;
import android.util.Log;

import com.alibaba.mtl.appmonitor.model.DimensionSet;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;

import java.util.Arrays;

public class AppMonitor {
    private static void log(String call, Object... args) {
        Log.d("AppMonitor", call + Arrays.toString(args));
    }

    public static void init(Application application) {
        log("init", application);
    }

    public static void setSampling(int sampling) {
        log("setSampling", sampling);
    }

    public static void setStatisticsInterval(int seconds) {
        log("setStatisticsInterval", seconds);
    }

    public static void enableLog(boolean enabled) {
        log("enableLog", enabled);
    }

    public static void register(String module, String monitorPoint, MeasureSet measures) {
        log("register", module, monitorPoint, measures);
    }

    public static void register(String module, String monitorPoint, MeasureSet measures, DimensionSet dimensions) {
        log("register", module, monitorPoint, measures, dimensions);
    }

    public static class Stat {
        /**
         * In this stub begin and end only log; the analytics library pairs them to time the span
         * between the two calls and records it as the named measure, so no duration is measured or
         * committed here.
         */
        public static void begin(String module, String monitorPoint, String measureName) {
            log("Stat.begin", module, monitorPoint, measureName);
        }

        public static void end(String module, String monitorPoint, String measureName) {
            log("Stat.end", module, monitorPoint, measureName);
        }

        public static void commit(String module, String monitorPoint, DimensionValueSet dimensions,
                MeasureValueSet measures) {
            log("Stat.commit", module, monitorPoint, dimensions, measures);
        }

        public static void commit(String module, String monitorPoint, DimensionValueSet dimensions, double value) {
            log("Stat.commit", module, monitorPoint, dimensions, value);
        }

        public static void commit(String module, String monitorPoint, double value) {
            log("Stat.commit", module, monitorPoint, value);
        }
    }

    public static class Counter {
        public static void commit(String module, String monitorPoint, double value) {
            log("Counter.commit", module, monitorPoint, value);
        }

        public static void commit(String module, String monitorPoint, String arg, double value) {
            log("Counter.commit", module, monitorPoint, arg, value);
        }
    }

    public static class Alarm {
        public static void commitSuccess(String module, String monitorPoint) {
            log("Alarm.commitSuccess", module, monitorPoint);
        }

        public static void commitSuccess(String module, String monitorPoint, String arg) {
            log("Alarm.commitSuccess", module, monitorPoint, arg);
        }

        public static void commitFail(String module, String monitorPoint, String errorCode, String errorMsg) {
            log("Alarm.commitFail", module, monitorPoint, errorCode, errorMsg);
        }

        public static void commitFail(String module, String monitorPoint, String arg, String errorCode,
                String errorMsg) {
            log("Alarm.commitFail", module, monitorPoint, arg, errorCode, errorMsg);
        }
    }
}
