/*
 * Tests the ImageMagician artifact against a LoopbackServer: downloads into an ImageView, the
 * memory and file caches, requests repeated while a screen is stopped, error listeners, and large
 * or chunked cache writes through ImageCacheClient. Every served image is the 4x3 PNG made by
 * png(), so a drawable 4 wide or 3 high shows the real image arrived. Waiting polls for a
 * ManagedDrawable while draining the main looper. Some cache calls run on a separate thread
 * through offMainThread, which rethrows the worker's failure in the test.
 */
package com.alibaba.wukong.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.image.ImageEventListener;
import com.alibaba.doraemon.image.ImageInputStream;
import com.alibaba.doraemon.image.ImageMagician;
import com.alibaba.doraemon.request.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageMagicianTest {
    private LoopbackServer server;
    private ImageMagician magician;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // A new server and a fresh Doraemon init for each test; the magician is fetched after
        // init, from Doraemon.getArtifact.
        server = new LoopbackServer();
        Doraemon.init(RuntimeEnvironment.getApplication());
        magician = (ImageMagician) Doraemon.getArtifact(ImageMagician.IMAGE_ARTIFACT);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void remoteImageIsDownloadedOnceThenServedFromMemoryAndFileCache() throws Exception {
        server.bodies.put("/a.png", png());
        String url = server.url("/a.png");

        ImageView first = new ImageView(activity);
        magician.setImageDrawable(first, url, null);
        awaitImage(first);
        // Exactly one request has reached the server after the first load.
        assertEquals(1, server.hits.get());

        ImageView fromMemory = new ImageView(activity);
        magician.setImageDrawable(fromMemory, url, null);
        // There is no wait here: a memory-cache hit is expected to set the drawable before
        // setImageDrawable returns.
        assertEquals(4, fromMemory.getDrawable().getIntrinsicWidth());

        offMainThread(new Runnable() {
            @Override
            public void run() {
                // Empties the memory cache from a worker thread, so the next load can only come
                // from the file cache or the network.
                magician.clearMemoryCache(0L);
            }
        });
        ImageView fromFile = new ImageView(activity);
        magician.setImageDrawable(fromFile, url, null);
        awaitImage(fromFile);
        assertEquals(3, fromFile.getDrawable().getIntrinsicHeight());
        // A hit count still at 1 shows that the third view was filled from the file cache, not
        // downloaded again.
        assertEquals(1, server.hits.get());
    }

    @Test
    public void viewAskingAgainInAnotherWayWhileItsRequestIsPendingGetsTheImage() throws Exception {
        server.bodies.put("/b.png", png());
        server.bodies.put("/c.png", png());
        // a stopped screen holds its requests, so each second call comes while the first is pending
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // Stopping the screen before any call keeps the first request of each pair pending when
        // the second call arrives.
        screen.pause().stop();
        View background = new View(screen.get());
        magician.setImageBackground(background, server.url("/b.png"), null, 0, true, false, null);
        // The same view and URL as the line above, differing only in the fourth argument (0, then
        // 1); the background must still end up with the image.
        magician.setImageBackground(background, server.url("/b.png"), null, 1, true, false, null);
        ImageView foreground = new ImageView(screen.get());
        // The foreground is asked first through setLocalImageDrawalbe, then through
        // setImageDrawable for the same URL.
        magician.setLocalImageDrawalbe(foreground, server.url("/c.png"), null, 0, true);
        magician.setImageDrawable(foreground, server.url("/c.png"), null, 1, true, false, null);
        // Resuming the screen releases the held requests.
        screen.start().resume();
        awaitImage(foreground);
        // The background needs the same polling as awaitImage: up to 500 rounds of 10 ms, about
        // five seconds.
        for (int i = 0; i < 500 && !(background.getBackground() instanceof ManagedDrawable); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(4, background.getBackground().getIntrinsicWidth());
    }

    @Test
    public void failedDownloadIsReportedToListeners() throws Exception {
        final List<String> errors = new ArrayList<String>();
        magician.registerEventListener(new ImageEventListener() {
            // Only onError records anything: the code, the URL, and whether a view was passed.
            public void onError(int code, String desc, String url, View view) {
                errors.add(code + " " + url + " " + (view != null));
            }

            public void onDownloadProgressListener(View view, int progress, String url) {
            }

            public void onImageProcessListener(int state, View view, String url, long size) {
            }

            public void onMemoryOverflow(long maxSize, long currentSize, String[] activities) {
            }
        });
        String url = server.url("/missing.png");
        magician.setImageDrawable(new ImageView(activity), url, null);
        for (int i = 0; i < 500 && errors.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one error is expected: code -2, the requested URL, and a non-null view.
        assertEquals("[-2 " + url + " true]", errors.toString());
    }

    @Test
    public void largeImagePutIntoTheCacheIsReadBack() throws Exception {
        // 600000 random bytes from seed 7. For this size isTooLarge2Bytes is expected to be true,
        // so the content is read back as a stream in 8192-byte pieces.
        final byte[] image = new byte[600000];
        new Random(7).nextBytes(image);
        final String url = server.url("/large.jpg");
        final ByteArrayOutputStream read = new ByteArrayOutputStream();
        offMainThread(new Runnable() {
            @Override
            public void run() {
                magician.fillImage2Cache(null, image, url);
                ImageInputStream in = magician.getImageCache(url);
                assertTrue(in.isTooLarge2Bytes());
                byte[] buffer = new byte[8192];
                try {
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        read.write(buffer, 0, n);
                    }
                } catch (java.io.IOException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // The entry must be found after the worker has finished, and the bytes read back must
        // match the bytes written exactly.
        assertTrue(magician.hasImageCache(url));
        assertArrayEquals(image, read.toByteArray());
    }

    @Test
    public void bodyArrivingInChunksIsCachedWhole() throws Exception {
        // 3000 bytes are split into a 1000-byte and a 2000-byte stream joined by
        // SequenceInputStream. A single read returns at most the first 1000 bytes, so onSaveData
        // has to keep reading until the stream ends.
        byte[] body = new byte[3000];
        new Random(3).nextBytes(body);
        InputStream chunks = new SequenceInputStream(new ByteArrayInputStream(body, 0, 1000),
                new ByteArrayInputStream(body, 1000, 2000));
        String url = server.url("/chunks.jpg");
        ImageCacheClient cache = new ImageCacheClient();
        // The cache key is the URL, so readCache(url) finds the entry that onSaveData wrote.
        Request request = ((Request) Doraemon.getArtifact("REQUEST")).setCacheKey(url);
        assertTrue(cache.onSaveData(request, chunks, body.length, null));
        assertArrayEquals(body, cache.readCache(url).toBytes());
    }

    private void awaitImage(ImageView view) throws InterruptedException {
        // Polls up to 500 times at 10 ms until the view holds a ManagedDrawable, then checks the
        // width of 4 from png().
        for (int i = 0; i < 500 && !(view.getDrawable() instanceof ManagedDrawable); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(4, view.getDrawable().getIntrinsicWidth());
    }

    private static byte[] png() throws java.io.IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank ARGB image 4 wide and 3 high; only its size is checked.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB), "png", png);
        return png.toByteArray();
    }

    private static void offMainThread(Runnable runnable) throws Exception {
        // A one-element array, because the anonymous handler can capture only effectively final
        // locals.
        final Throwable[] failure = new Throwable[1];
        Thread thread = new Thread(runnable);
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                failure[0] = e;
            }
        });
        thread.start();
        // join makes the call synchronous, so failure is read only after the worker has ended.
        thread.join();
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }
}
