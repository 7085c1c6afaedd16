/*
 * Holds one ImEventBus created with the fetcher, so EVENTBUS is available before Doraemon.init and
 * every caller shares it; init ignores the context.
 */
package com.alibaba.doraemon.impl.eventbus;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;
import com.alibaba.wukong.im.ImEventBus;

public class EventBusFetcher implements ArtifactFetcher {
    private final ImEventBus eventBus = new ImEventBus();

    @Override
    public Object getArtifact() {
        return eventBus;
    }

    @Override
    public void init(Context context) {
    }
}
