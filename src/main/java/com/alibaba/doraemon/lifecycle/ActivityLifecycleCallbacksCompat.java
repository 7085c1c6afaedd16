/*
 * Seven abstract hooks, one per Activity lifecycle step, each given the Activity and, for create
 * and save-instance-state, its Bundle; a subclass must implement all of them and is registered
 * through LifecycleMonitor.
 */
package com.alibaba.doraemon.lifecycle;

import android.app.Activity;
import android.os.Bundle;

public abstract class ActivityLifecycleCallbacksCompat {

    public abstract void onActivityCreated(Activity activity, Bundle savedInstanceState);

    public abstract void onActivityStarted(Activity activity);

    public abstract void onActivityResumed(Activity activity);

    public abstract void onActivityPaused(Activity activity);

    public abstract void onActivityStopped(Activity activity);

    public abstract void onActivitySaveInstanceState(Activity activity, Bundle outState);

    public abstract void onActivityDestroyed(Activity activity);
}
