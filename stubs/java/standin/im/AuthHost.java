// Part of the stand-in IM server (standin.im.ImServer): sign-in. It issues and checks tokens, nothing more.
package standin.im;

import com.alibaba.wukong.idl.auth.client.OAuthI;
import com.alibaba.wukong.idl.auth.models.LoginModel;
import com.alibaba.wukong.idl.auth.models.TokenModel;
import com.laiwang.idl.client.RequestHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * An open id signs in with the secret token its app issued (the first sign-in records it), a mobile
 * with its password (register creates the account) or with the last SMS code sent to it, a ticket
 * once. Each sign-in issues a new access and refresh token.
 */
final class AuthHost implements OAuthI {
    private final ImServer mServer;
    private final Map<String, String> mSmsCodes = new HashMap<String, String>();
    private final Map<String, Account> mTickets = new HashMap<String, Account>();
    private final Random mRandom = new Random();

    AuthHost(ImServer server) {
        mServer = server;
    }

    @Override
    public void login(LoginModel model, RequestHandler<TokenModel> handler) {
        Account a;
        if (model.openId != null) {
            a = mServer.account(model.openId);
            if (a.secretToken == null) {
                a.secretToken = model.secretToken;
            }
            if (model.secretToken == null || !model.secretToken.equals(a.secretToken)) {
                ImServer.refuse(handler, "401", "secret token not valid");
                return;
            }
        } else if (model.code != null) {
            if (!model.code.equals(mSmsCodes.remove(model.mobile))) {
                ImServer.refuse(handler, "401", "sms code not valid");
                return;
            }
            a = mServer.findByMobile(model.mobile);
            if (a == null) {
                a = mServer.newAccount().profile(null, model.mobile);
            }
        } else if (Boolean.TRUE.equals(model.register)) {
            if (model.mobile == null || mServer.findByMobile(model.mobile) != null) {
                ImServer.refuse(handler, "400", "mobile taken or missing");
                return;
            }
            a = mServer.newAccount().profile(null, model.mobile);
            a.password = model.password;
        } else {
            a = mServer.findByMobile(model.mobile);
            if (a == null || a.password == null || !a.password.equals(model.password)) {
                ImServer.refuse(handler, "401", "mobile or password not valid");
                return;
            }
        }
        a.domain = model.domain;
        handler.onSuccess(issue(a));
    }

    @Override
    public void refreshToken(TokenModel model, RequestHandler<TokenModel> handler) {
        Account a = mServer.mRefreshTokens.remove(model.refreshToken);
        if (a == null) {
            ImServer.refuse(handler, "401", "refresh token not valid");
            return;
        }
        mServer.revoke(a);
        handler.onSuccess(issue(a));
    }

    @Override
    public void sendLoginSms(LoginModel model, RequestHandler<Void> handler) {
        if (model.mobile == null) {
            ImServer.refuse(handler, "400", "mobile missing");
            return;
        }
        mSmsCodes.put(model.mobile, String.format("%06d", mRandom.nextInt(1000000)));
        handler.onSuccess(null);
    }

    @Override
    public void alogin(LoginModel model, RequestHandler<TokenModel> handler) {
        Account a = mTickets.remove(model.ticket);
        if (a == null) {
            ImServer.refuse(handler, "401", "ticket not valid");
            return;
        }
        a.domain = model.domain;
        handler.onSuccess(issue(a));
    }

    @Override
    public void kickout(Integer type, String message, RequestHandler<Void> handler) {
        // The only connection is the caller's own: there is no other one to sign out.
        handler.onSuccess(null);
    }

    /** The SMS code last sent to mobile (what the user would read on the phone). */
    String smsCode(String mobile) {
        return mSmsCodes.get(mobile);
    }

    String ticket(Account a) {
        String ticket = UUID.randomUUID().toString();
        mTickets.put(ticket, a);
        return ticket;
    }

    private TokenModel issue(Account a) {
        TokenModel token = new TokenModel();
        token.openId = a.openId;
        token.domain = a.domain;
        token.nickname = a.profile.nick;
        token.accessToken = UUID.randomUUID().toString();
        token.refreshToken = UUID.randomUUID().toString();
        mServer.mTokens.put(token.accessToken, a);
        mServer.mRefreshTokens.put(token.refreshToken, a);
        return token;
    }
}
