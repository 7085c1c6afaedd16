/*
 * Registration point for per-activity callbacks and for app-wide state listeners.
 */
package com.alibaba.doraemon.lifecycle;

/**
 * One per process. The app enters the background when its last started activity stops and the
 * foreground when one starts again.
 */
public interface LifecycleMonitor {
    void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacksCompat callbacks);

    void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacksCompat callbacks);

    /**
     * Activity callbacks can be unregistered; state listeners have no removal call here.
     */
    void registerAppStateListener(APPStateListener listener);
}
