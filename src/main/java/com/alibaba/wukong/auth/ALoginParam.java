/*
 * Plain fields copied by AuthProvider.loginWithALogin into the alogin request.
 */
package com.alibaba.wukong.auth;

/**
 * Parameters of AuthService.login(ALoginParam, Callback): a sign-in ticket issued elsewhere.
 */
public class ALoginParam {

    public String appKey;
    public String domain;
    public String ticket;
}
