/*
 * Tests other Doraemon artifacts: an EventButler local receiver tied to an Activity's lifecycle,
 * trace ids carried across a LocalBroadcastManager broadcast, Statistics and the lifecycle page
 * monitor logging under the "TBS" tag, DurationEvent's pending sub-events, and Request groups that
 * hold requests while paused. setUp runs Doraemon.init on the current Application before each
 * test. The received list collects what callbacks saw, for the assertions.
 */
package com.alibaba.wukong.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.eventbus.EventButler;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;
import com.alibaba.doraemon.request.Request;
import com.alibaba.doraemon.request.Response;
import com.alibaba.doraemon.request.ResponseReceiver;
import com.alibaba.doraemon.statistics.Statistics;
import com.alibaba.doraemon.trace.Trace;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediaArtifactsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<String>();

    @Before
    public void setUp() {
        Doraemon.init(app);
    }

    @Test
    public void localReceiverHoldsWhileStoppedDeliversOnResumeAndStopsAfterDestroy() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        EventButler bus = (EventButler) Doraemon.getArtifact(EventButler.EVENTBUS_ARTIFACT);
        bus.registerLocalReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getStringExtra("n"));
            }
        }, controller.get(), new IntentFilter("news"));

        // "1" is sent while the screen is started; "2" and "3" are sent while it is stopped.
        send("1");
        controller.pause().stop();
        send("2");
        send("3");
        // Nothing sent while stopped has been delivered yet.
        assertEquals(Arrays.asList("1"), received);
        controller.start().resume();
        // On resume only "3" arrives: a held receiver is expected to deliver just the latest
        // broadcast. The handler in ImEventBusTest, by contrast, delivers every held message.
        assertEquals(Arrays.asList("1", "3"), received);
        controller.pause().stop().destroy();
        // After destroy, broadcasts are expected to stop reaching the receiver.
        send("4");
        assertEquals(Arrays.asList("1", "3"), received);
    }

    @Test
    public void localBroadcastCarriesTheSendersTraceId() {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(TraceContext.getCurrentTraceId());
            }
        }, new IntentFilter("news"));
        Trace trace = (Trace) Doraemon.getArtifact("TRACE");
        trace.startTrace("send news", "0");
        // The id is captured while the trace is open, and the broadcast is sent inside that trace.
        String traceId = TraceContext.getCurrentTraceId();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("news"));
        trace.endTrace();
        // endTrace clears the current id on this thread before any delivery has happened.
        assertNull(TraceContext.getCurrentTraceId());

        // Delivery runs only when the looper is idled, after the trace has ended. A receiver
        // seeing traceId therefore shows that the id travelled with the broadcast, and the id is
        // expected to be cleared again afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(traceId);
        assertEquals(Arrays.asList(traceId), received);
        assertNull(TraceContext.getCurrentTraceId());
    }

    @Test
    public void statisticsArePassedToTheAnalyticsStandIn() {
        Statistics statistics = (Statistics) Doraemon.getArtifact(Statistics.STATISTICS_ARTIFACT);
        statistics.recordStatistics(Statistics.CLICK_CTRL_STATISTICS, "send", "chat");
        statistics.recordStatistics(Statistics.PAGE_ENTER_STATISTICS, "ChatActivity");
        statistics.recordStatistics(Statistics.USER_LOGIN_FAIL_STATISTICS, "login");
        List<String> logged = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TBS")) {
            logged.add(item.msg);
        }
        // The expected log lines, compared exactly and in order.
        assertEquals(Arrays.asList("Adv.ctrlClicked[Button, send, [chat]]", "Adv.enter[ChatActivity, [null]]",
                "Ext.commitEvent[66301, login, null]"), logged);
    }

    @Test
    public void pageMonitorReportsEnteredPagesAndTheSwitchBetweenThem() {
        LifecycleMonitor monitor = (LifecycleMonitor) Doraemon.getArtifact("LIFECYCLE");
        PerfActivityLifecycleCallbacks perf = new PerfActivityLifecycleCallbacks();
        monitor.registerActivityLifecycleCallbacks(perf);
        try {
            // One Activity is set up and paused, then another is set up, so the monitor sees an
            // enter, a leave, and a switch between the two pages.
            Robolectric.buildActivity(Activity.class).setup().pause();
            Robolectric.buildActivity(OtherActivity.class).setup();
        } finally {
            // Unregistered in finally so the callbacks don't stay attached for later tests.
            monitor.unregisterActivityLifecycleCallbacks(perf);
        }
        List<String> logged = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TBS")) {
            // The switch duration in milliseconds varies between runs, so it is replaced with <ms>
            // before comparing.
            logged.add(item.msg.replaceAll("switch, \\d+, ", "switch, <ms>, "));
        }
        assertTrue(logged.toString(), logged.contains("Adv.enter[Activity, [null]]"));
        assertTrue(logged.toString(), logged.contains("Adv.leave[Activity, [null]]"));
        assertTrue(logged.toString(), logged.contains("Adv.enter[OtherActivity, [null]]"));
        assertTrue(logged.toString(), logged.contains("Ext.commitEvent[Page_Switch, 62003, switch, <ms>, Activity-OtherActivity, []]"));
    }

    /**
     * A separate class, so its simple name differs from Activity in the logged page names.
     */
    public static class OtherActivity extends Activity {
    }

    @Test
    public void subEventBegunAgainAfterItsEndIsPendingOnce() {
        DurationEvent event = new DurationEvent("open chat");
        // "load" is begun, ended, begun twice and ended once. The expected pendingCount of 0 means
        // the repeated begin counts as a single pending sub-event.
        event.beginSubEvent("load");
        event.endSubEvent("load");
        event.beginSubEvent("load");
        event.beginSubEvent("load");
        event.endSubEvent("load");
        event.finish();
        assertEquals(0, event.pendingCount);
    }

    @Test
    public void requestInAPausedGroupWaitsUntilTheGroupIsResumed() throws Exception {
        LoopbackServer server = new LoopbackServer();
        server.bodies.put("/news", "hello".getBytes());
        final CountDownLatch finished = new CountDownLatch(1);
        // group returns a Request joined to "list"; pausing through it is expected to hold every
        // request in that group.
        group("list").pauseGroupRequset();
        Request request = ((Request) Doraemon.getArtifact("REQUEST")).setRequestUrl(server.url("/news"))
                .setResponseReceiver(new ResponseReceiver() {
                    public void onRequestStarted(Request request) {
                    }

                    public void onRequestFinsh(Request request, Response response) {
                        received.add(new String(response.getResponseBody().toBytes()));
                        finished.countDown();
                    }

                    public void onProgressChange(Request request, long totalSize, long downloadSize) {
                    }
                });
        request.addReqest2Group("list");
        request.start();
        // Nothing finishes within 300 ms and the server sees no hit, so the request was never
        // sent.
        assertFalse(finished.await(300, TimeUnit.MILLISECONDS));
        assertEquals(0, server.hits.get());

        // Resumed through a different Request object in the same group.
        group("list").resumeGroupRequest();
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("hello"), received);
        server.stop();
    }

    /**
     * Gets a Request from Doraemon and adds it to the named group; it is used only to pause or
     * resume that group.
     */
    private static Request group(String name) {
        Request request = (Request) Doraemon.getArtifact("REQUEST");
        request.addReqest2Group(name);
        return request;
    }

    private void send(String n) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("news").putExtra("n", n));
        // Idling after each broadcast lets delivery finish before the next step of the test.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
