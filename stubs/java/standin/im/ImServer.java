// Stand-in for the IM server at the other end of the laiwang connection (a server that cannot be had here).
package standin.im;

import com.alibaba.wukong.idl.auth.client.OAuthI;
import com.alibaba.wukong.idl.im.client.CloudSettingIService;
import com.alibaba.wukong.idl.im.client.IDLConversationService;
import com.alibaba.wukong.idl.im.client.IDLMessageService;
import com.alibaba.wukong.idl.im.client.IDLMessageStatusService;
import com.alibaba.wukong.idl.im.client.IDLSendService;
import com.alibaba.wukong.idl.im.models.CloudSettingModel;
import com.alibaba.wukong.idl.im.models.CloudSettingPushModel;
import com.alibaba.wukong.idl.sync.client.SyncService;
import com.alibaba.wukong.idl.trace.client.AppStatusService;
import com.alibaba.wukong.idl.user.client.AliasIService;
import com.alibaba.wukong.idl.user.client.UserIService;
import com.alibaba.wukong.idl.user.models.AliasModel;
import com.laiwang.idl.client.RequestHandler;
import com.laiwang.idl.client.push.ReceiverMessageHandler;
import com.laiwang.idl.service.ResultError;
import com.laiwang.pack.common.MarshalCodec;
import com.laiwang.protocol.android.LWP;
import com.laiwang.protocol.android.Transport;
import com.laiwang.protocol.core.MessageID;
import com.laiwang.protocol.core.Request;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An in-process IM server: keeps accounts, tokens, profiles, aliases, cloud settings and sync logs in
 * memory for any number of users, answers each IDL call ("/r/Interface/method", payload = encoded
 * arguments) by the host registered for that interface, and pushes to the bound connection. Calls
 * other than the sign-in ones must carry an issued token. Client and server exchange MarshalCodec
 * copies only. The public calls below let a test act as the server or as another user.
 */
public final class ImServer {
    private static ImServer sServer;

    private static final List<String> NO_AUTH = Arrays.asList("/r/OAuthI/refreshToken", "/r/OAuthI/login",
            "/r/OAuthI/sendLoginSms", "/r/OAuthI/alogin");

    private final Map<String, Object> mHosts = new HashMap<String, Object>();
    private final Map<String, Class<?>> mIdls = new HashMap<String, Class<?>>();
    private final Map<Long, Account> mAccounts = new LinkedHashMap<Long, Account>();
    final Map<String, Account> mTokens = new HashMap<String, Account>();
    final Map<String, Account> mRefreshTokens = new HashMap<String, Account>();
    private final AuthHost mAuth = new AuthHost(this);
    final MessageHost mMessages = new MessageHost(this);
    private Session mSession;
    private Account mCaller;
    private long mNextOpenId = 900000;
    private long mClock;

    private ImServer() {
        UserHost user = new UserHost(this);
        StateHost state = new StateHost(this);
        host(OAuthI.class, mAuth);
        host(UserIService.class, user);
        host(AliasIService.class, user);
        host(CloudSettingIService.class, state);
        host(SyncService.class, state);
        host(AppStatusService.class, state);
        host(IDLSendService.class, mMessages);
        host(IDLMessageService.class, mMessages);
        host(IDLMessageStatusService.class, mMessages);
        host(IDLConversationService.class, new ConversationHost(this, mMessages));
    }

    /** The server of this process (created with empty state on first use), connected to the client's LWP. */
    public static ImServer start() {
        ImServer server;
        synchronized (ImServer.class) {
            if (sServer == null) {
                sServer = new ImServer();
            }
            server = sServer;
        }
        synchronized (server) {
            if (server.mSession != null) {
                return server;
            }
        }
        server.connect();
        return server;
    }

    /** Serves the calls of an IDL interface with an object implementing it. */
    public synchronized void host(Class<?> idl, Object host) {
        mIdls.put(idl.getSimpleName(), idl);
        mHosts.put(idl.getSimpleName(), host);
    }

    /** Opens a connection; the client binds it to its token on its own ("/reg"). */
    public void connect() {
        Session session = new Session();
        synchronized (this) {
            mSession = session;
        }
        LWP.connect(session);
    }

    public void disconnect() {
        synchronized (this) {
            mSession = null;
        }
        LWP.disconnect(new IOException("server closed the connection"));
    }

    /** The account of openId, created (with no profile data) if new. */
    public synchronized Account account(long openId) {
        Account a = mAccounts.get(openId);
        if (a == null) {
            a = new Account(openId, this);
            mAccounts.put(openId, a);
        }
        return a;
    }

    synchronized Account existing(long openId) {
        return mAccounts.get(openId);
    }

    /** The SMS code last sent to mobile, as the user would read it. */
    public synchronized String smsCode(String mobile) {
        return mAuth.smsCode(mobile);
    }

    /** A one-time sign-in ticket for the account (OAuthI.alogin). */
    public synchronized String ticket(long openId) {
        return mAuth.ticket(account(openId));
    }

    synchronized Account newAccount() {
        while (mAccounts.containsKey(mNextOpenId)) {
            mNextOpenId++;
        }
        return account(mNextOpenId);
    }

    synchronized Account findByMobile(String mobile) {
        for (Account a : mAccounts.values()) {
            if (mobile != null && mobile.equals(a.profile.mobile)) {
                return a;
            }
        }
        return null;
    }

    /** The account the current call comes from (null for sign-in calls). */
    Account caller() {
        return mCaller;
    }

    synchronized long tick() {
        return ++mClock;
    }

    /** Pushes a model to the account's connection, if it is bound; the Ack tells what the client answered. */
    public synchronized Ack push(Account to, String topic, Object model) {
        Ack ack = new Ack();
        if (mSession != null && mSession.account == to) {
            LWP.push(topic, MarshalCodec.encode(model), ack);
        } else {
            ack.failed("offline");
        }
        return ack;
    }

    /** The server changes a setting of the account and pushes it ("setting"). */
    public synchronized Ack pushSetting(long openId, String module, String key, String value) {
        Account a = account(openId);
        CloudSettingModel model = new CloudSettingModel();
        model.moduleName = module;
        model.key = key;
        model.settingValue = value;
        model.effectScope = 0;
        a.putSetting(model);
        CloudSettingPushModel push = new CloudSettingPushModel();
        push.cloudSettings = new ArrayList<CloudSettingModel>(Arrays.asList(model));
        push.latestVersion = a.settingVersion;
        return push(a, "setting", push);
    }

    /** Records an alias change in the owner's sync log; pushed unless the push is to be lost (null then). */
    public synchronized Ack setAlias(long owner, long openId, String alias, boolean push) {
        AliasModel model = new AliasModel();
        model.openId = openId;
        model.alias = alias;
        model.pinyin = alias;
        Account a = account(owner);
        a.aliases.put(openId, model);
        return a.appendSync(2501, model, push);
    }

    /** Signs the account's connection out: "/push/kickout", then the token it was bound with is void. */
    public synchronized Ack kickout(long openId, String message) {
        Account a = account(openId);
        Ack ack = push(a, "/push/kickout", message);
        if (mSession != null && mSession.account == a) {
            mSession.unbind();
        }
        return ack;
    }

    /** Whether the connection is bound to the account. */
    public synchronized boolean online(long openId) {
        return mSession != null && mSession.account != null && mSession.account.openId == openId;
    }

    /** The account's access tokens expire; its refresh tokens stay good. */
    public synchronized void expireTokens(long openId) {
        revoke(account(openId));
    }

    synchronized void revoke(Account a) {
        mTokens.values().removeAll(Arrays.asList(a));
    }

    synchronized void handle(Session session, Request request, RequestHandler<Object> reply) {
        String url = request.url();
        Account account = mTokens.get(request.headers().get("token"));
        if (url.equals("/reg")) {
            if (account == null) {
                refuse(reply, "401", "token not valid");
                return;
            }
            session.account = account;
            session.token = request.headers().get("token");
            reply.onSuccess(null);
            mMessages.bound(account);
            return;
        }
        String[] parts = url.split("/");
        Object host = parts.length == 4 ? mHosts.get(parts[2]) : null;
        Method method = host == null ? null : find(mIdls.get(parts[2]), parts[3]);
        if (method == null) {
            refuse(reply, "404", "no such call " + url);
            return;
        }
        if (account == null && !NO_AUTH.contains(url)) {
            refuse(reply, "401", "token not valid");
            return;
        }
        Type[] types = method.getGenericParameterTypes();
        List<?> payload = (List<?>) request.payload();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length - 1; i++) {
            args[i] = MarshalCodec.decode(payload.get(i), types[i]);
        }
        args[types.length - 1] = new Answer(reply);
        if (account != null && account == session.account) {
            mMessages.calling(account);
        }
        mCaller = account;
        try {
            method.invoke(host, args);
        } catch (InvocationTargetException e) {
            refuse(reply, "500", String.valueOf(e.getCause()));
        } catch (IllegalAccessException e) {
            refuse(reply, "500", e.toString());
        } finally {
            mCaller = null;
        }
    }

    private static Method find(Class<?> idl, String name) {
        for (Method m : idl.getMethods()) {
            if (m.getName().equals(name)) {
                return m;
            }
        }
        return null;
    }

    static void refuse(RequestHandler<?> reply, String code, String reason) {
        reply.caught(new ResultError(code, reason), null);
    }

    /** Sends the result back as a copy. */
    private static final class Answer implements RequestHandler<Object> {
        private final RequestHandler<Object> mReply;

        Answer(RequestHandler<Object> reply) {
            mReply = reply;
        }

        @Override
        public void onSuccess(Object result) {
            mReply.onSuccess(MarshalCodec.encode(result));
        }

        @Override
        public void caught(ResultError error, Throwable cause) {
            mReply.caught(error, cause);
        }
    }

    /** The client's connection; bound to an account by "/reg". */
    private final class Session implements Transport {
        Account account;
        String token;

        @Override
        public void send(Request request, RequestHandler<Object> reply) {
            handle(this, request, reply);
        }

        @Override
        public void logout() {
            synchronized (ImServer.this) {
                unbind();
            }
        }

        /** The connection's token is void and it is bound to nobody. */
        void unbind() {
            mTokens.remove(token);
            account = null;
            token = null;
        }
    }

    /** What the client answered to a push: null while open, "ok", or the reason it failed. */
    public static final class Ack implements ReceiverMessageHandler.AckCallback {
        private final String mMid = MessageID.genMid();
        private volatile String mResult;

        public String result() {
            return mResult;
        }

        @Override
        public void success() {
            mResult = "ok";
        }

        @Override
        public void failed(String reason) {
            mResult = reason;
        }

        @Override
        public String getMid() {
            return mMid;
        }
    }

}
