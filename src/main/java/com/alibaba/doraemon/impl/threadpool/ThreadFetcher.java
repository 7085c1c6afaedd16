/*
 * Hands out ThreadImpl handles; init ignores its Context because the executors behind them are
 * static and created on first use.
 */
package com.alibaba.doraemon.impl.threadpool;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;

public class ThreadFetcher implements ArtifactFetcher {
    @Override
    public Object getArtifact() {
        // Each call returns a new handle; the groups behind it are shared by all handles.
        return new ThreadImpl();
    }

    @Override
    public void init(Context context) {
    }
}
