/*
 * Declares the sign-in RPC calls. None of them returns a value, so each result or failure reaches
 * the caller only through the RequestHandler it passes.
 */
package com.alibaba.wukong.idl.auth.client;

import com.alibaba.wukong.idl.auth.models.LoginModel;
import com.alibaba.wukong.idl.auth.models.TokenModel;
import com.laiwang.idl.client.RequestHandler;
import com.laiwang.idl.service.SClient;

/**
 * Sign-in calls. login, refreshToken, sendLoginSms and alogin go out without a token
 * (AuthExtension.noAuthUris); kickout needs one.
 */
public interface OAuthI extends SClient {

    /** By open id and secret token, by mobile and password (register set: a new account), or by mobile and SMS code. */
    void login(LoginModel model, RequestHandler<TokenModel> handler);

    /**
     * Takes a TokenModel and yields a TokenModel, the same shape that login and alogin deliver.
     */
    void refreshToken(TokenModel model, RequestHandler<TokenModel> handler);

    /**
     * Void reply, so the handler learns only whether the SMS request succeeded.
     */
    void sendLoginSms(LoginModel model, RequestHandler<Void> handler);

    void alogin(LoginModel model, RequestHandler<TokenModel> handler);

    /** Signs the account out on its other connections. */
    void kickout(Integer type, String message, RequestHandler<Void> handler);
}
