/*
 * Creates the AudioPlayerRecorder only in init, because its constructor takes the context.
 * getArtifact returns null before Doraemon.init and the same instance afterwards; the instance is
 * replaced if init runs again.
 */
package com.alibaba.doraemon.impl.audio;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;
import com.alibaba.wukong.im.AudioPlayerRecorder;

public class AudioFetcher implements ArtifactFetcher {
    private AudioPlayerRecorder magician;

    @Override
    public Object getArtifact() {
        return magician;
    }

    @Override
    public void init(Context context) {
        magician = new AudioPlayerRecorder(context);
    }
}
