/*
 * Playback callbacks for AudioMagician.play and seekTo, each keyed by the audio URL.
 */
package com.alibaba.doraemon.audio;

public interface OnPlayListener {
    void onPlayStateListener(String url, int state);

    void onPlayErrorListener(String url, int code);

    void onProgressListener(String url, int pos, int duration);
}
