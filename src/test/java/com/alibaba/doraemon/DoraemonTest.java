/*
 * Robolectric tests for two Doraemon artifacts. The first checks that the lifecycle monitor
 * reports app foreground and background changes in order. The second checks that the thread
 * artifact runs queued work by priority when its group allows one task at a time.
 */
package com.alibaba.doraemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.doraemon.lifecycle.APPStateListener;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DoraemonTest {

    @Test
    public void lifecycleReportsBackgroundAndForeground() {
        Doraemon.init(RuntimeEnvironment.getApplication());
        // init is called twice to check that a repeat call is tolerated. The exact event list
        // asserted below would not match if the second call doubled the reporting.
        Doraemon.init(RuntimeEnvironment.getApplication());
        final List<String> events = new ArrayList<String>();
        ((LifecycleMonitor) Doraemon.getArtifact("LIFECYCLE")).registerAppStateListener(new APPStateListener() {
            @Override
            public void onEnterBackground() {
                events.add("background");
            }

            @Override
            public void onEnterForeground() {
                events.add("foreground");
            }
        });

        // setup drives the activity to resumed, giving the first foreground. pause and stop send
        // the app to the background, and start brings it back, hence foreground, background,
        // foreground.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        controller.pause().stop();
        controller.start();

        assertEquals(java.util.Arrays.asList("foreground", "background", "foreground"), events);
    }

    @Test
    public void threadGroupRunsImmediateBeforeLow() throws Exception {
        com.alibaba.doraemon.threadpool.Thread thread = (com.alibaba.doraemon.threadpool.Thread) Doraemon.getArtifact("THREAD");
        // With one concurrent slot in the group, the first runnable holds it on the gate. The next
        // two wait in the queue, so their order can reflect only priority.
        thread.addThread2Group("single");
        thread.setGroupConcurrents(1);
        final CountDownLatch gate = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(2);
        final List<String> order = Collections.synchronizedList(new ArrayList<String>());
        thread.start(new Runnable() {
            @Override
            public void run() {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        // Priority is set on the artifact before each start and applies to that start. The low
        // task is queued before the immediate one, yet the immediate one must run first.
        thread.setPriority(Priority.LOW);
        thread.start(record(order, "low", done));
        thread.setPriority(Priority.IMMEDIATE);
        thread.start(record(order, "immediate", done));
        // Releasing the gate frees the slot. done waits for both recorders with a five-second cap,
        // so a stuck queue fails the test instead of hanging it.
        gate.countDown();

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(java.util.Arrays.asList("immediate", "low"), order);
    }

    /**
     * Builds a task that appends its name to the synchronized list and counts down the latch, so
     * the order can be read after waiting.
     */
    private static Runnable record(final List<String> order, final String name, final CountDownLatch done) {
        return new Runnable() {
            @Override
            public void run() {
                order.add(name);
                done.countDown();
            }
        };
    }
}
