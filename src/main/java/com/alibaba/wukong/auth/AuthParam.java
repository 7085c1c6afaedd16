/*
 * Plain fields copied into a LoginModel by AuthProvider.auth, together with its register flag.
 */
package com.alibaba.wukong.auth;

/**
 * Parameters of AuthService.register and AuthService.login(AuthParam, Callback).
 */
public class AuthParam {

    public String appKey;
    public String domain;
    public String mobile;
    public String password;
}
