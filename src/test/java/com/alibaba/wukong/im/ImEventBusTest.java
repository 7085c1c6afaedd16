package com.alibaba.wukong.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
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
import java.util.List;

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
                handled.add(msg.what + ":" + msg.obj);
                return true;
            }
        }, controller.get(), Looper.getMainLooper());

        controller.pause().stop();
        handler.obtainMessage(7, "held").sendToTarget();
        handler.obtainMessage(8, "other").sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(handled.isEmpty());

        controller.start().resume();
        assertEquals(2, handled.size());
        assertTrue(handled.contains("7:held"));
        assertTrue(handled.contains("8:other"));
    }
}
