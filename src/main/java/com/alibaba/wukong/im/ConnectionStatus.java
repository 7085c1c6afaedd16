/*
 * Tracks IM connectivity and app foreground state, and registers data fetchers that report the
 * cloud-setting version and the sync position. init registers everything once, guarded by
 * initialized. The connection listener flips the static connected flag, which AppStatusTracker
 * reads before it calls switchAppStatus. AppStatusTracker sends status 1 after the last resumed
 * activity has stayed stopped for three minutes. On a later resume it sends status 0, but only
 * when isActive says that is needed.
 */
package com.alibaba.wukong.im;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.lifecycle.ActivityLifecycleCallbacksCompat;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;
import com.alibaba.wukong.Callback;
import com.alibaba.wukong.ConnectionListener;
import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.idl.trace.client.AppStatusService;
import com.alibaba.wukong.im.base.IMService;
import com.laiwang.idl.client.ServiceFactory;

public class ConnectionStatus {

    /**
     * Written by the connection listener callbacks and read from the executor threads that decide
     * whether to call the RPC.
     */
    private static boolean connected = false;
    private static boolean initialized = false;

    private ConnectionStatus() {

    }

    public static void init() {
        if (initialized) {
            return;
        }
        // Lifecycle callbacks arrive through the Doraemon LIFECYCLE artifact, which is cast to
        // LifecycleMonitor.
        LifecycleMonitor monitor = (LifecycleMonitor) Doraemon.getArtifact("LIFECYCLE");
        monitor.registerActivityLifecycleCallbacks(new AppStatusTracker());
        WKManager.registerConnectionListener(new ConnectionListener() {
            @Override
            public void onConnected() {
                connected = true;
                TraceLogger.logInfo("[TAG] Connect change", "[IM] connected");
            }

            @Override
            public void onDisconnected(String message) {
                connected = false;
                TraceLogger.logInfo("[TAG] Connect change", "[IM] disconnected");
            }
        });

        WKManager.addDataFetcher("set-ver", new WKManager.DataFetcher() {
            @Override
            public Object fetch() {
                return IMService.getInstance().getCloudSettingPref().getVersion();
            }
        });

        // Returns "pts;seq;time", for example "5;42;1000", or null when there is no sync info.
        WKManager.addDataFetcher("sync", new WKManager.DataFetcher() {
            @Override
            public Object fetch() {
                SyncInfo syncInfo = IMService.getInstance().getSyncService().getSyncInfo();
                String sync = null;
                if (syncInfo != null) {
                    sync = syncInfo.pts + ";" + syncInfo.seq + ";" + syncInfo.time;
                    TraceLogger.logInfo("[TAG] reg syncInfo", "reg syncInfo " + sync);
                    Log.v("IM_DEBUG", "reg syncInfo->" + sync);
                }
                return sync;
            }
        });
        initialized = true;
    }

    public static boolean isConnected() {
        return connected;
    }

    /**
     * isActive starts true, so the first resume sends status 0. A successful status 0 sets it
     * false, which stops later resumes from resending. A successful status 1 sets it true again,
     * so the next resume switches back. While disconnected, no RPC is made and the flag is set
     * directly.
     */
    static class AppStatusTracker extends ActivityLifecycleCallbacksCompat {

        /**
         * Hash of the most recently resumed activity. Only a stop of that same activity schedules
         * the silent switch. Example: A resumes, then B resumes; stopping A does nothing, and
         * stopping B schedules the switch.
         */
        private int activityHash;
        /**
         * Starts true, so a stop before any resume schedules nothing.
         */
        private boolean paused = true;
        private boolean isActive = true;

        private Handler mHandler = new Handler(Looper.getMainLooper());
        private Runnable silentRunnable = new Runnable() {
            @Override
            public void run() {
                // paused is set true here, on the main thread, and false only on resume, so a
                // further stop without a resume does not schedule another switch.
                paused = true;
                // The connection check and the RPC run on the IM executor, off the main thread.
                // isActive is therefore written from those threads and read on the main thread.
                IMService.getInstance().getIMContext().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (!connected) {
                            isActive = false;
                        } else {
                            switchAppStatus(1, new Callback<Void>() {
                                @Override
                                public void onSuccess(Void data) {
                                    isActive = true;
                                }

                                @Override
                                public void onException(String code, String reason) {
                                    Log.v("AppStatusTracker", "switch to silent fail");
                                    isActive = false;
                                }

                                @Override
                                public void onProgress(Void data, int progress) {

                                }
                            });
                        }
                    }
                });

            }
        };


        private Runnable activeRunnable = new Runnable() {
            @Override
            public void run() {
                IMService.getInstance().getIMContext().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (!connected) {
                            isActive = true;
                        } else {
                            switchAppStatus(0, new Callback<Void>() {
                                @Override
                                public void onSuccess(Void data) {
                                    isActive = false;
                                }

                                @Override
                                public void onException(String code, String reason) {
                                    Log.v("AppStatusTracker", "switch to active fail");
                                    isActive = true;
                                }

                                @Override
                                public void onProgress(Void data, int progress) {

                                }
                            });
                        }
                    }
                });

            }
        };

        private AppStatusTracker() {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            paused = false;
            activityHash = activity.hashCode();
            if (isActive) {
                mHandler.postDelayed(activeRunnable, 0);
            }
            mHandler.removeCallbacks(silentRunnable);
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (!paused && activityHash == activity.hashCode()) {
                // The delay is 3 * 60 * 1000 = 180000 ms. A resume inside that window cancels the
                // switch.
                mHandler.postDelayed(silentRunnable, 3 * 60 * 1000);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        /**
         * Status 1 is sent by silentRunnable and status 0 by activeRunnable. The BaseImRequest
         * adapts the Void result to the callback and supplies the mid used to log the trace line
         * before switchTo is called.
         */
        private void switchAppStatus(int status, Callback<Void> callback) {
            BaseImRequest<Void, Void> callbackHandler = new BaseImRequest<Void, Void>(callback) {
                @Override
                public Void convert(Void result) {
                    return null;
                }
            };
            TraceLogger.logTrace(callbackHandler.getMid(), "[TAG] AppStsRpc switch", "[Rpc] switchAppStatus " + status);
            AppStatusService service = ServiceFactory.get(AppStatusService.class);
            service.switchTo(status, callbackHandler);
        }
    }


}
