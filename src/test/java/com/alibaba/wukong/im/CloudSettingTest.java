/*
 * Checks CloudSettingService against the ImServer. Values written through the service land in the
 * account's settings on the server and read back by key, by list and as WK settings. A setting
 * pushed by the server reaches a registered listener and then reads back locally. setUp launches a
 * new server and takes the service before each test, and each test signs in its own account first.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.im.ImTestSupport.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.im.ImServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CloudSettingTest {
    private ImServer server;
    private CloudSettingService settings;

    @Before
    public void setUp() throws Exception {
        server = ImTestSupport.launch();
        settings = IMEngine.getIMService(CloudSettingService.class);
    }

    @Test
    public void updatedValueIsStoredOnTheServerAndReadBack() throws Exception {
        assertEquals("ok", ImTestSupport.login(2301, "s2301"));
        Result<CloudSetting> updated = new Result<CloudSetting>();
        settings.updateString("app", "theme", "dark", CloudSetting.EffectScopeType.ALL, updated);
        assertEquals("ok", updated.await().outcome);
        // The server stores the value under the same module and key the client used, here app and
        // theme.
        assertEquals("dark", server.account(2301).setting("app", "theme"));

        Result<String> read = new Result<String>();
        settings.getString("app", "theme", read);
        assertEquals("dark", read.await().data);

        Result<List<CloudSetting>> listed = new Result<List<CloudSetting>>();
        settings.getSettings(new String[] {"app"}, new String[] {"theme"}, listed);
        // Only one setting exists for this account, so the first listed entry is the one just
        // written.
        assertEquals("dark", listed.await().data.get(0).getValue());

        Result<Void> xpn = new Result<Void>();
        settings.updateWKSetting(CloudSettingService.WKSettingType.XPN, "off", xpn);
        assertEquals("ok", xpn.await().outcome);
        // The client value "off" for XPN is stored on the server as "1" under module wk_xpn, key
        // switch. getWKSetting answers that stored form, not "off".
        assertEquals("1", server.account(2301).setting("wk_xpn", "switch"));
        Result<String> readXpn = new Result<String>();
        settings.getWKSetting(CloudSettingService.WKSettingType.XPN, readXpn);
        assertEquals("1", readXpn.await().data);
    }

    @Test
    public void settingPushedByTheServerReachesTheListener() throws Exception {
        assertEquals("ok", ImTestSupport.login(2302, "s2302"));
        final List<CloudSetting> changed = new CopyOnWriteArrayList<CloudSetting>();
        settings.addCloudSettingListener(new CloudSettingListener() {
            @Override
            public void onChanged(List<CloudSetting> list) {
                changed.addAll(list);
            }
        });
        ImServer.Ack ack = server.pushSetting(2302, "app", "font", "large");
        // Waits for both the listener call and the client's ack of the push, so the pushed value
        // is applied before getString reads it.
        ImTestSupport.waitFor(() -> !changed.isEmpty() && "ok".equals(ack.result()));

        Result<String> read = new Result<String>();
        settings.getString("app", "font", read);
        assertEquals("large", read.await().data);
    }
}
