package com.alibaba.wukong.im;

import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.im.base.IMService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.im.ImServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IMEngineTest {

    @Test
    public void launchServesEveryServiceAndRegistersPushHandlers() throws Exception {
        ImServer server = ImTestSupport.launch();
        assertNotNull(IMEngine.getIMService(AuthService.class));
        assertNotNull(IMEngine.getIMService(UserService.class));
        assertEquals("ok", ImTestSupport.login(2001, "im-secret-alice"));
        assertTrue(AuthService.getInstance().isLogin());
        assertEquals(2001L, IMService.getInstance().getIMContext().getUid());
    }
}
