/*
 * Checks IMEngine-level behaviour against a new ImServer in each test. Every service of the module
 * is served after launch. Connection loss and return reach a WKManager ConnectionListener. The app
 * moving to the background and back is reported as an app status on the account. Device status and
 * custom data pushes reach listeners registered with IMEngine. A logup push uploads the trace log
 * to a LogServer. Push tests hold the server's Ack and wait for it to read "ok", so the client has
 * handled the push before the asserts run.
 */
package com.alibaba.wukong.im;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.bee.DBManager;
import com.alibaba.wukong.ConnectionListener;
import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.idl.im.models.DevStatusModel;
import com.alibaba.wukong.idl.im.models.NoticeListModel;
import com.alibaba.wukong.idl.im.models.NoticeModel;
import com.alibaba.wukong.idl.trace.models.PushTraceModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.im.ImServer;
import standin.im.LogServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IMEngineTest {

    @Test
    public void launchServesEveryServiceOfTheModule() throws Exception {
        ImTestSupport.launch();
        // Each lookup is by interface class; a null means launch left that service unregistered.
        assertNotNull(IMEngine.getIMService(AuthService.class));
        assertNotNull(IMEngine.getIMService(ConversationService.class));
        assertNotNull(IMEngine.getIMService(DBManager.class));
        assertNotNull(IMEngine.getIMService(MessageBuilder.class));
        assertNotNull(IMEngine.getIMService(UserService.class));
        assertNotNull(IMEngine.getIMService(MessageService.class));
        assertNotNull(IMEngine.getIMService(CloudSettingService.class));
    }

    @Test
    public void connectionListenerHearsOfDisconnectAndConnect() throws Exception {
        ImServer server = ImTestSupport.launch();
        final List<String> events = new CopyOnWriteArrayList<String>();
        WKManager.registerConnectionListener(new ConnectionListener() {
            @Override
            public void onConnected() {
                events.add("connected");
            }

            @Override
            public void onDisconnected(String message) {
                events.add("disconnected");
            }
        });
        server.disconnect();
        // Both the listener event and ConnectionStatus must agree before the test goes on.
        ImTestSupport.waitFor(() -> events.contains("disconnected") && !ConnectionStatus.isConnected());
        server.connect();
        ImTestSupport.waitFor(() -> events.contains("connected") && ConnectionStatus.isConnected());
    }

    @Test
    public void appGoingToTheBackgroundAndBackIsReportedToTheServer() throws Exception {
        ImServer server = ImTestSupport.launch();
        assertEquals("ok", ImTestSupport.login(2401, "s2401"));
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        // pause and stop leave no activity in the foreground. Idling the main looper 3 minutes
        // lets any delayed report run, after which the server holds appStatus 1 for the account.
        first.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        ImTestSupport.waitFor(() -> Integer.valueOf(1).equals(server.account(2401).appStatus()));

        // A newly started activity brings the reported appStatus back to 0.
        Robolectric.buildActivity(Activity.class).setup();
        ImTestSupport.waitFor(() -> Integer.valueOf(0).equals(server.account(2401).appStatus()));
    }

    @Test
    public void deviceStatusAndCustomDataPushesReachTheRegisteredListeners() throws Exception {
        ImServer server = ImTestSupport.launch();
        assertEquals("ok", ImTestSupport.login(2402, "s2402"));
        final List<DeviceStatus> statuses = new CopyOnWriteArrayList<DeviceStatus>();
        final List<CustomData> data = new CopyOnWriteArrayList<CustomData>();
        // listeners that unregister themselves when called leave the later ones notified
        IMEngine.registerListener(new StatusNotifyListener() {
            @Override
            public void onDeviceStatusReceived(List<DeviceStatus> list) {
                IMEngine.unregisterListener(this);
            }
        });
        IMEngine.registerListener(new DataNotifyListener() {
            @Override
            public void onReceived(List<CustomData> list) {
                IMEngine.unregisterListener(this);
            }
        });
        // These two listeners are registered after the self-removing ones and must still receive
        // the same pushes.
        IMEngine.registerListener(new StatusNotifyListener() {
            @Override
            public void onDeviceStatusReceived(List<DeviceStatus> list) {
                statuses.addAll(list);
            }
        });
        IMEngine.registerListener(new DataNotifyListener() {
            @Override
            public void onReceived(List<CustomData> list) {
                data.addAll(list);
            }
        });

        DevStatusModel status = new DevStatusModel();
        status.deviceType = 2;
        status.type = 1;
        status.status = 1;
        status.time = 1000L;
        // Pushed on the "devSts" topic, this model must reach the StatusNotifyListener as a
        // DeviceStatus with deviceType 2 and time 1000.
        ImServer.Ack statusAck = server.push(server.account(2402), "devSts", status);
        NoticeModel notice = new NoticeModel();
        notice.type = 7;
        notice.content = "hi".getBytes("UTF-8");
        NoticeListModel notices = new NoticeListModel();
        notices.noticeModels = new ArrayList<NoticeModel>();
        notices.noticeModels.add(notice);
        // Each NoticeModel in the list must arrive as a CustomData with the same type and content
        // bytes, here type 7 and "hi".
        ImServer.Ack dataAck = server.push(server.account(2402), "biz/n", notices);

        ImTestSupport.waitFor(() -> !statuses.isEmpty() && !data.isEmpty()
                && "ok".equals(statusAck.result()) && "ok".equals(dataAck.result()));
        assertEquals(2, statuses.get(0).deviceType());
        assertEquals(1000L, statuses.get(0).time());
        assertEquals(7, data.get(0).getType());
        assertEquals("hi", new String(data.get(0).getContent(), "UTF-8"));
    }

    @Test
    public void logupPushUploadsTheDaysTrace() throws Exception {
        ImServer server = ImTestSupport.launch();
        assertEquals("ok", ImTestSupport.login(2403, "s2403"));
        TraceLogger.logInfo("[TAG] test", "logged before the logup");
        Thread.sleep(5);
        LogServer logs = LogServer.start();
        try {
            // Trace uploads are pointed at the LogServer before the push, so the upload triggered
            // by logup goes there.
            TraceLogger.setLogUrl(logs.url());
            ImServer.Ack ack = server.push(server.account(2403), "logup", new PushTraceModel());
            ImTestSupport.waitFor(() -> !logs.uploads().isEmpty() && "ok".equals(ack.result()));
            // The upload names the account as its id, "@" and ImTestSupport.DOMAIN, e.g. 2403@
            // plus that domain, and holds the line logged before the push.
            assertTrue(logs.uploads().get(0).contains("2403@" + ImTestSupport.DOMAIN));
            assertTrue(logs.uploads().get(0).contains("logged before the logup"));
        } finally {
            // Stopped in finally, so a failed wait does not leave the log server running.
            logs.stop();
        }
    }
}
