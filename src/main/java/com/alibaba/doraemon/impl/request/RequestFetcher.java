/*
 * Provides REQUEST artifacts without using the context; each request fetches the THREAD artifact
 * itself when it is started or resumed.
 */
package com.alibaba.doraemon.impl.request;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;

public class RequestFetcher implements ArtifactFetcher {
    @Override
    public Object getArtifact() {
        // Each call returns a new request; groups are shared through a static registry.
        return new RequestImpl();
    }

    @Override
    public void init(Context context) {
    }
}
