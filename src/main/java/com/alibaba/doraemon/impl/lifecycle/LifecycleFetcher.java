/*
 * Owns the single AppLifecycleMonitor, usable for registration before init, and on each
 * Doraemon.init attaches it to the Application behind the context; any other application context
 * type throws ClassCastException.
 */
package com.alibaba.doraemon.impl.lifecycle;

import android.app.Application;
import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;

public class LifecycleFetcher implements ArtifactFetcher {
    private final AppLifecycleMonitor monitor = new AppLifecycleMonitor();

    @Override
    public Object getArtifact() {
        return monitor;
    }

    @Override
    public void init(Context context) {
        monitor.attach((Application) context.getApplicationContext());
    }
}
