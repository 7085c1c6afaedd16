/*
 * Exercises AuthService against an IM server started by ImTestSupport. It covers login, relaunch
 * with token refresh, a refused secret, concurrent logins, logout, a server kickout and the other
 * sign-in kinds. Local broadcasts for login, logout and kickout are collected in a list that tests
 * wait on. Server queries such as online confirm what the server side saw.
 */
package com.alibaba.wukong.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.wukong.im.ImTestSupport;
import com.alibaba.wukong.im.ImTestSupport.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.im.ImServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AuthServiceTest {
    private ImServer server;
    /**
     * The same shared instance from getInstance is used by every test.
     */
    private final AuthService auth = AuthService.getInstance();
    /**
     * A concurrent list, as actions are added by the receiver while waitFor conditions read them.
     */
    private final List<String> broadcasts = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // A fresh server is launched before each test.
        server = ImTestSupport.launch();
        IntentFilter filter = new IntentFilter();
        filter.addAction(AuthProvider.ACTION_LOGIN);
        filter.addAction(AuthProvider.ACTION_LOGOUT);
        filter.addAction(AuthProvider.ACTION_KICKOUT);
        // The receiver is registered with the LocalBroadcastManager of ImTestSupport.sdkContext(),
        // where the tests expect AuthProvider's actions to arrive.
        LocalBroadcastManager.getInstance(ImTestSupport.sdkContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void loginBindsTheConnectionAndOutlivesARelaunch() throws Exception {
        // ImTestSupport.login returns "ok" on success, or the failure text as shown in the refused
        // case below.
        assertEquals("ok", ImTestSupport.login(2001, "im-secret-alice"));
        ImTestSupport.waitFor(() -> broadcasts.contains(AuthProvider.ACTION_LOGIN));
        assertTrue(auth.isLogin());
        // The open id reported by the service must be the one logged in with, and the server must
        // list it as online.
        assertEquals(2001L, auth.latestAuthInfo().getOpenId());
        assertTrue(server.online(2001));

        // a new process reads the login back; its expired token is refreshed when it binds again
        AuthProvider relaunched = new AuthProvider(ImTestSupport.sdkContext());
        assertTrue(relaunched.isLogin());
        String token = relaunched.getAccessToken();
        // Expiring tokens on the server after the old token was captured forces autoLogin to get a
        // new one. The test waits until the token differs and the id is online again.
        server.expireTokens(2001);
        relaunched.autoLogin(2001);
        ImTestSupport.waitFor(() -> !token.equals(relaunched.getAccessToken()));
        ImTestSupport.waitFor(() -> server.online(2001));
    }

    @Test
    public void wrongSecretIsRefusedWithTheServersCode() throws Exception {
        // A successful login and logout come first, so the wrong-secret attempt starts signed out
        // and must leave isLogin false.
        assertEquals("ok", ImTestSupport.login(2002, "im-secret-bob"));
        auth.logout();
        // The failure text joins the server's code with its message.
        assertEquals("401 secret token not valid", ImTestSupport.login(2002, "guess"));
        assertFalse(auth.isLogin());
    }

    @Test
    public void secondLoginWhileOneIsInFlightGetsTrying() throws Exception {
        LoginParam param = new LoginParam();
        param.openId = 2003;
        param.secretToken = "im-secret-carol";
        param.domain = ImTestSupport.DOMAIN;
        Result<AuthInfo> first = new Result<AuthInfo>();
        Result<AuthInfo> second = new Result<AuthInfo>();
        // The second login starts before the first finishes, so it is turned away with code 100,
        // while the first still completes with "ok".
        auth.login(param, first);
        auth.login(param, second);
        assertEquals("100 TRYING_ERR", second.await().outcome);
        assertEquals("ok", first.await().outcome);
    }

    @Test
    public void logoutSignsOutHereAndOnTheServer() throws Exception {
        assertEquals("ok", ImTestSupport.login(2001, "im-secret-alice"));
        auth.logout();
        ImTestSupport.waitFor(() -> broadcasts.contains(AuthProvider.ACTION_LOGOUT) && !server.online(2001));
        assertFalse(auth.isLogin());
        // After logout, latestAuthInfo still returns an object, but with open id 0.
        assertEquals(0L, auth.latestAuthInfo().getOpenId());
    }

    @Test
    public void kickoutByTheServerSignsOut() throws Exception {
        assertEquals("ok", ImTestSupport.login(2001, "im-secret-alice"));
        // The server starts the kickout. The test waits for the kickout broadcast before reading
        // the ack, then checks that both sides show the user signed out.
        ImServer.Ack ack = server.kickout(2001, "signed in elsewhere");
        ImTestSupport.waitFor(() -> broadcasts.contains(AuthProvider.ACTION_KICKOUT));
        assertEquals("ok", ack.result());
        assertFalse(auth.isLogin());
        assertFalse(server.online(2001));
    }

    @Test
    public void otherSignInCallsEachSignIn() throws Exception {
        // Registration creates a new account whose id is kept. The password and SMS logins below
        // must both resolve to that same id.
        AuthParam account = new AuthParam();
        account.domain = ImTestSupport.DOMAIN;
        account.mobile = "13900000001";
        account.password = "pw1";
        Result<AuthInfo> registered = new Result<AuthInfo>();
        auth.register(account, registered);
        assertEquals("ok", registered.await().outcome);
        long newId = registered.data.getOpenId();
        auth.logout();

        Result<AuthInfo> byPassword = new Result<AuthInfo>();
        auth.login(account, byPassword);
        assertEquals(newId, byPassword.await().data.getOpenId());
        auth.logout();

        SmsParam sms = new SmsParam();
        sms.domain = ImTestSupport.DOMAIN;
        sms.mobile = account.mobile;
        Result<Void> sent = new Result<Void>();
        auth.sendLoginSms(sms, sent);
        assertEquals("ok", sent.await().outcome);
        // The code the server issued for the number is read back from it and used for the SMS
        // login.
        sms.code = server.smsCode(sms.mobile);
        Result<AuthInfo> bySms = new Result<AuthInfo>();
        auth.loginBySms(sms, bySms);
        assertEquals(newId, bySms.await().data.getOpenId());
        auth.logout();

        ALoginParam ticket = new ALoginParam();
        ticket.domain = ImTestSupport.DOMAIN;
        // A ticket the server makes for id 2002 must sign in as that id. Its access token is then
        // reused for a token login, which must also succeed and leave 2002 online.
        ticket.ticket = server.ticket(2002);
        Result<AuthInfo> byTicket = new Result<AuthInfo>();
        auth.login(ticket, byTicket);
        assertEquals(2002L, byTicket.await().data.getOpenId());

        TokenParam token = new TokenParam();
        token.openId = 2002;
        token.domain = ImTestSupport.DOMAIN;
        token.accessToken = auth.getAccessToken();
        Result<AuthInfo> byToken = new Result<AuthInfo>();
        auth.login(token, byToken);
        assertEquals("ok", byToken.await().outcome);
        assertTrue(server.online(2002));
    }
}
