/*
 * Static registry mapping artifact names to ArtifactFetcher instances, filled once during class
 * initialization. init passes the application context to every fetcher in registration order, and
 * getArtifact delegates to the named fetcher. Whether a call yields a shared object or a fresh one
 * therefore depends on that fetcher. getContext exposes the stored context, which FileCache needs
 * to build its paths.
 */
package com.alibaba.doraemon;

import android.content.Context;

import com.alibaba.doraemon.audio.AudioMagician;
import com.alibaba.doraemon.eventbus.EventButler;
import com.alibaba.doraemon.image.ImageMagician;
import com.alibaba.doraemon.impl.audio.AudioFetcher;
import com.alibaba.doraemon.impl.cache.CacheFetcher;
import com.alibaba.doraemon.impl.eventbus.EventBusFetcher;
import com.alibaba.doraemon.impl.image.ImageFetcher;
import com.alibaba.doraemon.impl.lifecycle.LifecycleFetcher;
import com.alibaba.doraemon.impl.request.RequestFetcher;
import com.alibaba.doraemon.impl.statistics.StatisticsFetcher;
import com.alibaba.doraemon.impl.threadpool.ThreadFetcher;
import com.alibaba.doraemon.impl.trace.TraceFetcher;
import com.alibaba.doraemon.statistics.Statistics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registry of the artifacts, each served by one ArtifactFetcher. Artifacts can be fetched before
 * init; init hands the application context to every fetcher once per application.
 */
public class Doraemon {

    /**
     * LinkedHashMap keeps insertion order, so init reaches LIFECYCLE first and THREAD before the
     * fetchers registered after it.
     */
    private static final Map<String, ArtifactFetcher> fetchers = new LinkedHashMap<String, ArtifactFetcher>();
    private static Context context;
    private static boolean debugMode = false;

    static {
        fetchers.put("LIFECYCLE", new LifecycleFetcher());
        fetchers.put("THREAD", new ThreadFetcher());
        fetchers.put("TRACE", new TraceFetcher());
        fetchers.put("REQUEST", new RequestFetcher());
        fetchers.put("IMAGECACHE", new CacheFetcher("image"));
        fetchers.put("AUDIOCACHE", new CacheFetcher("audio"));
        fetchers.put(Statistics.STATISTICS_ARTIFACT, new StatisticsFetcher());
        fetchers.put(EventButler.EVENTBUS_ARTIFACT, new EventBusFetcher());
        fetchers.put(ImageMagician.IMAGE_ARTIFACT, new ImageFetcher());
        fetchers.put(AudioMagician.AUDIO_ARTIFACT, new AudioFetcher());
    }

    public static synchronized void init(Context ctx) {
        Context app = ctx.getApplicationContext();
        // Compared by identity: a repeated call with any context of the same application returns
        // at once. A different application context re-runs every fetcher's init, which for example
        // makes LifecycleFetcher move its callbacks onto the new Application.
        if (app == context) {
            return;
        }
        context = app;
        for (ArtifactFetcher fetcher : fetchers.values()) {
            fetcher.init(app);
        }
    }

    /**
     * Returns null only for a name no fetcher is registered for, and before init for the artifacts
     * made from the context (IMAGE, AUDIO, STATISTICS).
     */
    public static Object getArtifact(String name) {
        ArtifactFetcher fetcher = fetchers.get(name);
        return fetcher == null ? null : fetcher.getArtifact();
    }

    public static boolean getDebugMode() {
        return debugMode;
    }

    /**
     * Null until init has run; FileCache builds its paths from this, so cache calls before init
     * throw NullPointerException.
     */
    public static Context getContext() {
        return context;
    }
}
