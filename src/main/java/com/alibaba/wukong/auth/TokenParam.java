/*
 * Holds a previously issued token pair with its account's open id and domain.
 */
package com.alibaba.wukong.auth;

/**
 * Parameters of AuthService.login(TokenParam, Callback): a token pair obtained before.
 */
public class TokenParam {

    public long openId;
    public String domain;
    public String accessToken;
    public String refreshToken;
}
