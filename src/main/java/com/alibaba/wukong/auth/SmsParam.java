/*
 * Plain fields that AuthProvider copies into a LoginModel.
 */
package com.alibaba.wukong.auth;

/**
 * Parameters of AuthService.sendLoginSms (no code yet) and AuthService.loginBySms.
 */
public class SmsParam {

    public String appKey;
    public String domain;
    public String mobile;
    public String code;
}
