/*
 * Holds the token pair that OAuthI calls return, with the account's open id, domain and nickname.
 * decode sets the field whose FieldId matches the id.
 */
package com.alibaba.wukong.idl.auth.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

public final class TokenModel implements Marshal {

    /**
     * Boxed, unlike TokenParam.openId, so copying a null into that long field throws
     * NullPointerException.
     */
    @FieldId(1)
    public Long openId;

    @FieldId(2)
    public String domain;

    @FieldId(3)
    public String nickname;

    @FieldId(4)
    public String accessToken;

    @FieldId(5)
    public String refreshToken;

    @Override
    public void decode(int fieldId, Object value) {
        switch (fieldId) {
            case 1:
                this.openId = (Long) value;
                break;
            case 2:
                this.domain = (String) value;
                break;
            case 3:
                this.nickname = (String) value;
                break;
            case 4:
                this.accessToken = (String) value;
                break;
            case 5:
                this.refreshToken = (String) value;
                break;
            // Unknown ids are dropped.
            default:
                break;
        }
    }
}
