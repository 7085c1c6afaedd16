/*
 * Contract for playing, pausing, seeking and stopping audio by URL, recording with sample
 * callbacks, and linking a local recording to a remote URL. Doraemon registers AudioFetcher under
 * AUDIO_ARTIFACT, whose artifact is null until Doraemon.init.
 */
package com.alibaba.doraemon.audio;

public interface AudioMagician {
    String AUDIO_ARTIFACT = "AUDIO";

    void play(String url, OnPlayListener listener);

    void pause(String url);

    void resume(String url);

    void seekTo(String url, int pos, OnPlayListener listener);

    void stop(String url);

    void preDownloadAudio(String url);

    String record(OnRecordListener listener);

    void stopRecord();

    AudioMagician setRecordParams(int bitRate, int outputFormat);

    AudioMagician setAudioSource(int audioSource);

    AudioMagician setSampleConverter(SampleConverter converter);

    void update2RemoteUrl(String filePath, String url);

    void update2RemoteUrl(byte[] contents, String url);
}
