/*
 * Plain implementation of CodeInfo that returns a public code and expires value, both set directly
 * by callers.
 */
package com.alibaba.wukong.im;

public class VerifyCodeInfo implements CodeInfo {

    public String code;
    public long expires;

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public long getExpires() {
        return expires;
    }
}
