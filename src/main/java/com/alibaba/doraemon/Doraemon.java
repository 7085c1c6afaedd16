package com.alibaba.doraemon;

import android.content.Context;

import com.alibaba.doraemon.impl.lifecycle.LifecycleFetcher;
import com.alibaba.doraemon.impl.threadpool.ThreadFetcher;
import com.alibaba.doraemon.impl.trace.TraceFetcher;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registry of the artifacts, each served by one ArtifactFetcher. Artifacts can be fetched before
 * init; init hands the application context to every fetcher once per application.
 */
public class Doraemon {

    private static final Map<String, ArtifactFetcher> fetchers = new LinkedHashMap<String, ArtifactFetcher>();
    private static Context context;
    private static boolean debugMode = false;

    static {
        fetchers.put("LIFECYCLE", new LifecycleFetcher());
        fetchers.put("THREAD", new ThreadFetcher());
        fetchers.put("TRACE", new TraceFetcher());
    }

    public static synchronized void init(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (app == context) {
            return;
        }
        context = app;
        for (ArtifactFetcher fetcher : fetchers.values()) {
            fetcher.init(app);
        }
    }

    /**
     * Returns null only for a name no fetcher is registered for.
     */
    public static Object getArtifact(String name) {
        ArtifactFetcher fetcher = fetchers.get(name);
        return fetcher == null ? null : fetcher.getArtifact();
    }

    public static boolean getDebugMode() {
        return debugMode;
    }

    public static Context getContext() {
        return context;
    }
}
