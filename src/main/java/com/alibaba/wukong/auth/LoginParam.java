/*
 * Plain fields copied into a LoginModel by AuthProvider.login.
 */
package com.alibaba.wukong.auth;

/**
 * Parameters of AuthService.login(LoginParam, Callback): the app's user id and its secret token
 * for that app key and domain.
 */
public class LoginParam {

    public long openId;
    public String secretToken;
    public String appKey;
    public String domain;
}
