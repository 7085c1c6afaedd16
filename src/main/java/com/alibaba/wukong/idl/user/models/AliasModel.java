/*
 * Holds an alias entry for one openId with its alias text and pinyin; decode maps field ids 1 to 3
 * onto these fields and ignores other ids.
 */
package com.alibaba.wukong.idl.user.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

final public class AliasModel implements Marshal {

    @FieldId(1)
    public Long openId;

    @FieldId(2)
    public String alias;

    @FieldId(3)
    public String pinyin;

    @Override
    public void decode(int fieldId, Object value) {
        switch (fieldId) {
            case 1:
                // A value of the wrong type throws ClassCastException here.
                openId = (Long) value;
                break;
            case 2:
                alias = (String) value;
                break;
            case 3:
                pinyin = (String) value;
                break;
            default:
                break;
        }
    }

}
