/*
 * Supplies a trace artifact: init runs DefaultTrace's global setup and installs a BroadcastHook on
 * the context, and each getArtifact call returns a new DefaultTrace subclass instance.
 */
package com.alibaba.doraemon.impl.trace;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;
import com.alibaba.wukong.im.BroadcastHook;
import com.alibaba.wukong.im.DefaultTrace;

public class TraceFetcher implements ArtifactFetcher {
    @Override
    public Object getArtifact() {
        return new TraceArtifact();
    }

    class TraceArtifact extends DefaultTrace{
        protected TraceArtifact() {
        }
    }

    @Override
    public void init(Context context) {
        DefaultTrace.init();
        BroadcastHook.install(context);
    }

}
