package com.alibaba.wukong.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.wukong.idl.trace.models.PushTraceModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.im.ImServer;
import standin.im.LogServer;

@RunWith(RobolectricTestRunner.class)
public class TraceLoggerTest {

    @Test
    public void logupForTodayUploadsALineLoggedEarlierToday() throws Exception {
        ImServer server = ImTestSupport.launch();
        assertEquals("ok", ImTestSupport.login(2481, "s2481"));
        TraceLogger.logInfo("[TAG] test", "logged before the logup");
        Thread.sleep(5);
        LogServer logs = LogServer.start();
        try {
            TraceLogger.setLogUrl(logs.url());
            ImServer.Ack ack = server.push(server.account(2481), "logup", new PushTraceModel());
            ImTestSupport.waitFor(() -> !logs.uploads().isEmpty() && "ok".equals(ack.result()));
            assertTrue(logs.uploads().get(0).contains("logged before the logup"));
        } finally {
            logs.stop();
        }
    }
}
