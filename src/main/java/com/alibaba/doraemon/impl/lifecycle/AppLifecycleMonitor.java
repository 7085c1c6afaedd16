/*
 * Serves as the LIFECYCLE artifact. attach, called from LifecycleFetcher.init, moves this object
 * and every stored wrapper onto the given Application. The register methods keep the wrapper map
 * and the Application's registrations in step under the instance lock. The monitor itself reacts
 * only to start and stop events, turning the count of started activities into foreground and
 * background notifications for the state listeners.
 */
package com.alibaba.doraemon.impl.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.alibaba.doraemon.lifecycle.APPStateListener;
import com.alibaba.doraemon.lifecycle.ActivityLifecycleCallbacksCompat;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;
import com.alibaba.wukong.im.LifecycleCallbacksWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registers each compat callbacks object on the Application through its own wrapper, and counts
 * started activities to tell foreground from background. Callbacks registered before an
 * Application is attached are registered on it when it is.
 */
public class AppLifecycleMonitor implements LifecycleMonitor, Application.ActivityLifecycleCallbacks {

    /**
     * Keeps the exact wrapper registered for each compat object, because unregistering on the
     * Application needs that same wrapper instance; it also makes a repeated register a no-op.
     */
    private final Map<ActivityLifecycleCallbacksCompat, LifecycleCallbacksWrapper> wrappers =
            new HashMap<ActivityLifecycleCallbacksCompat, LifecycleCallbacksWrapper>();
    /**
     * Copy-on-write, so listeners can be added while a lifecycle callback is iterating them.
     */
    private final List<APPStateListener> stateListeners = new CopyOnWriteArrayList<APPStateListener>();
    private Application application;
    private int startedCount = 0;

    synchronized void attach(Application app) {
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(this);
            for (LifecycleCallbacksWrapper wrapper : wrappers.values()) {
                application.unregisterActivityLifecycleCallbacks(wrapper);
            }
        }
        application = app;
        // Activities already started when attach runs are not counted; their later stops are
        // absorbed by the guard in onActivityStopped.
        startedCount = 0;
        app.registerActivityLifecycleCallbacks(this);
        for (LifecycleCallbacksWrapper wrapper : wrappers.values()) {
            app.registerActivityLifecycleCallbacks(wrapper);
        }
    }

    @Override
    public synchronized void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacksCompat callbacks) {
        if (wrappers.containsKey(callbacks)) {
            return;
        }
        LifecycleCallbacksWrapper wrapper = new LifecycleCallbacksWrapper(callbacks);
        wrappers.put(callbacks, wrapper);
        if (application != null) {
            application.registerActivityLifecycleCallbacks(wrapper);
        }
    }

    @Override
    public synchronized void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacksCompat callbacks) {
        LifecycleCallbacksWrapper wrapper = wrappers.remove(callbacks);
        if (wrapper != null && application != null) {
            application.unregisterActivityLifecycleCallbacks(wrapper);
        }
    }

    @Override
    public void registerAppStateListener(APPStateListener listener) {
        stateListeners.add(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Example: A starts (0 to 1, foreground sent), B starts (2), A stops (1), B stops (0,
        // background sent); only the 0-to-1 and 1-to-0 steps notify.
        if (++startedCount == 1) {
            for (APPStateListener listener : stateListeners) {
                listener.onEnterForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The startedCount > 0 check keeps the count from going negative when a stop arrives for
        // an activity started before attach.
        if (startedCount > 0 && --startedCount == 0) {
            for (APPStateListener listener : stateListeners) {
                listener.onEnterBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
