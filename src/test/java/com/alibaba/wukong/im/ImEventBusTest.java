/*
 * Checks handlers made by ImEventBus.newHandler, each tied to an Activity driven by a Robolectric
 * ActivityController. The first test expects messages sent while the screen is stopped to be held,
 * then both delivered when it resumes. The second expects destroy to block until a message already
 * being handled on a separate HandlerThread returns. Each test runs Doraemon.init on the current
 * Application before building the Activity and the handler.
 */
package com.alibaba.wukong.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.alibaba.doraemon.Doraemon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImEventBusTest {

    @Test
    public void messageHeldWhileStoppedIsReplayedOnResume() {
        Doraemon.init(RuntimeEnvironment.getApplication());
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        final List<String> handled = new ArrayList<String>();
        Handler handler = new ImEventBus().newHandler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Records what and obj together as "what:obj", so the assertions check both
                // values. Only membership is asserted, not delivery order.
                handled.add(msg.what + ":" + msg.obj);
                return true;
            }
        }, controller.get(), Looper.getMainLooper());

        // From here on the Activity is stopped, so the two messages below should be held rather
        // than handled.
        controller.pause().stop();
        handler.obtainMessage(7, "held").sendToTarget();
        handler.obtainMessage(8, "other").sendToTarget();
        // Draining the main looper shows that the messages were held, not merely still waiting in
        // the queue.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(handled.isEmpty());

        // Resuming is expected to deliver both held messages within this call, with no further
        // idle of the looper.
        controller.start().resume();
        assertEquals(2, handled.size());
        assertTrue(handled.contains("7:held"));
        assertTrue(handled.contains("8:other"));
    }

    @Test
    public void destroyWaitsForAMessageBeingHandledOnAnotherLooper() throws Exception {
        Doraemon.init(RuntimeEnvironment.getApplication());
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        final List<String> events = new CopyOnWriteArrayList<String>();
        // Released once the callback has started, so destroy below is called while the message is
        // still being handled.
        final CountDownLatch entered = new CountDownLatch(1);
        HandlerThread thread = new HandlerThread("bus");
        thread.start();
        Handler handler = new ImEventBus().newHandler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                entered.countDown();
                try {
                    // The 300 ms sleep keeps the looper thread busy long enough for destroy, on
                    // the test thread, to overlap it.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                events.add("handled");
                return true;
            }
        }, controller.get(), thread.getLooper());

        handler.sendEmptyMessage(1);
        assertTrue(entered.await(5, TimeUnit.SECONDS));
        // If destroy waits for the running callback, "handled" is added before "destroyed"; if it
        // doesn't, the order flips and the assertion fails.
        controller.pause().stop().destroy();
        events.add("destroyed");
        // quitSafely and join let the looper thread finish before the list is compared.
        thread.quitSafely();
        thread.join(5000);
        assertEquals(Arrays.asList("handled", "destroyed"), events);
    }
}
