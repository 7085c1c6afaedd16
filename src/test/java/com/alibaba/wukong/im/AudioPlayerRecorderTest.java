/*
 * Exercises the Doraemon AudioMagician artifact under Robolectric: it records, maps a local
 * recording to a remote URL, and downloads, caches and plays a clip served by a LoopbackServer.
 * ShadowMediaPlayer gets a provider that gives every source the same media info, so playback can
 * start without real media. The playListener appends each state and error it hears to states.
 * await polls that list while idling the main looper, so work posted there can run. The server's
 * hits counter shows whether a play went to the network or was served from the audio cache.
 */
package com.alibaba.wukong.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.audio.AudioMagician;
import com.alibaba.doraemon.audio.OnPlayListener;
import com.alibaba.doraemon.audio.OnRecordListener;
import com.alibaba.doraemon.cache.Cache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerRecorderTest {
    /**
     * The same bytes are written as the recording's file in the first test and served as the
     * remote clip in the second.
     */
    private final byte[] clip = "#!AMR\n voice".getBytes();
    private final List<String> states = new ArrayList<String>();
    private final OnPlayListener playListener = new OnPlayListener() {
        public void onPlayStateListener(String url, int state) {
            states.add("state " + state);
        }

        public void onPlayErrorListener(String url, int code) {
            states.add("error " + code);
        }

        public void onProgressListener(String url, int pos, int duration) {
        }
    };
    private LoopbackServer server;
    private AudioMagician audio;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer();
        Doraemon.init(RuntimeEnvironment.getApplication());
        audio = (AudioMagician) Doraemon.getArtifact(AudioMagician.AUDIO_ARTIFACT);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every data source reports a 1000 ms duration and no preparation delay, so
                // prepare completes at once.
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void recordedClipPlaysFromTheAudioCacheUnderItsRemoteUrl() throws Exception {
        final List<String> recorded = new ArrayList<String>();
        String path = audio.record(new OnRecordListener() {
            public void onRecordStart(String path) {
                recorded.add("start");
            }

            public void onRecordErrorListener(int code) {
                recorded.add("error " + code);
            }

            public void onRecordCompleted(String path, List<Integer> samples, long durationMs) {
                recorded.add("completed");
            }

            public void notifySampleResult(long durationMs, List<Integer> samples) {
            }
        });
        // Stopping straight after record is enough: by the time stopRecord returns, the listener
        // must have heard start and then completed, in that order.
        audio.stopRecord();
        assertEquals(Arrays.asList("start", "completed"), recorded);

        // Robolectric's MediaRecorder writes no file: put the clip where it would be.
        File file = new File(path);
        Files.write(file.toPath(), clip);
        String url = server.url("/uploaded.amr");
        // The loop below waits up to 5 s (500 × 10 ms) for the file to leave its local path, the
        // sign that update2RemoteUrl has taken it over.
        audio.update2RemoteUrl(path, url);
        for (int i = 0; i < 500 && file.exists(); i++) {
            Thread.sleep(10);
        }
        audio.play(url, playListener);
        await("state 1");
        // Zero server hits proves the clip played from the cache under url rather than being
        // downloaded.
        assertEquals(0, server.hits.get());
        audio.stop(url);
    }

    @Test
    public void remoteClipIsDownloadedCachedAndPlayed() throws Exception {
        server.bodies.put("/voice.amr", clip);
        String url = server.url("/voice.amr");
        audio.play(url, playListener);
        await("state 1");
        audio.pause(url);
        audio.resume(url);
        // Advancing the main looper 2 s lets the 1000 ms clip run past its end, so the states
        // after resume are delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The exact order of states heard across play, pause, resume and the end of the clip. One
        // server hit means the clip was fetched once for the whole sequence, and the AUDIOCACHE
        // artifact now holds it under url.
        assertEquals(Arrays.asList("state 1", "state 3", "state 5", "state 6"), states);
        assertEquals(1, server.hits.get());
        assertTrue(((Cache) Doraemon.getArtifact("AUDIOCACHE")).has(url));
    }

    /**
     * Polls for up to 500 rounds of 10 ms (about 5 s), idling the main looper each round so queued
     * callbacks run. If the wanted state never comes, the final assertion prints every state
     * heard.
     */
    private void await(String state) throws InterruptedException {
        for (int i = 0; i < 500 && !states.contains(state); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(states.toString(), states.contains(state));
    }
}
