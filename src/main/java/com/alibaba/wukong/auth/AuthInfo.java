/*
 * Signed-in account data that only this package can fill.
 */
package com.alibaba.wukong.auth;

/**
 * The signed-in account as AuthService holds it. An openId of 0 means nobody is signed in.
 */
public class AuthInfo {

    long openId;
    String domain;
    String nickname;
    /**
     * The tokens have no public getters; AuthProvider hands them out.
     */
    String accessToken;
    String refreshToken;

    public long getOpenId() {
        return openId;
    }

    public String getDomain() {
        return domain;
    }

    public String getNickname() {
        return nickname;
    }
}
