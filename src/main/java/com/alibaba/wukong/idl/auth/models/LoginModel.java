/*
 * Holds the sign-in request for OAuthI: open id with secret token, mobile with password, or mobile
 * with SMS code, plus app key and domain. decode assigns the value to the field whose FieldId
 * equals the given id.
 */
package com.alibaba.wukong.idl.auth.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

public final class LoginModel implements Marshal {

    @FieldId(1)
    public Long openId;

    @FieldId(2)
    public String secretToken;

    @FieldId(3)
    public String appKey;

    @FieldId(4)
    public String domain;

    @FieldId(5)
    public String mobile;

    @FieldId(6)
    public String password;

    @FieldId(7)
    public String code;

    @FieldId(8)
    public String ticket;

    @FieldId(9)
    public Boolean register;

    @Override
    public void decode(int fieldId, Object value) {
        switch (fieldId) {
            case 1:
                // The value must already be a Long. An Integer here throws ClassCastException,
                // because boxed types never widen.
                this.openId = (Long) value;
                break;
            case 2:
                this.secretToken = (String) value;
                break;
            case 3:
                this.appKey = (String) value;
                break;
            case 4:
                this.domain = (String) value;
                break;
            case 5:
                this.mobile = (String) value;
                break;
            case 6:
                this.password = (String) value;
                break;
            case 7:
                this.code = (String) value;
                break;
            case 8:
                this.ticket = (String) value;
                break;
            case 9:
                this.register = (Boolean) value;
                break;
            // Ids outside 1 to 9 are ignored and leave every field unchanged.
            default:
                break;
        }
    }
}
