/*
 * Holds one FileCache for the directory name given at construction, built eagerly because
 * FileCache reads the context only when making paths; init has nothing to do.
 */
package com.alibaba.doraemon.impl.cache;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;

public class CacheFetcher implements ArtifactFetcher {
    private final FileCache cache;

    public CacheFetcher(String cacheDir) {
        cache = new FileCache(cacheDir);
    }

    @Override
    public Object getArtifact() {
        // One cache per key: its directory is set once and kept for every caller.
        return cache;
    }

    @Override
    public void init(Context context) {
    }
}
