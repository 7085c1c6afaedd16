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

    /**
     * The casts are to boxed types, so a null value stays null. Ids outside 1..3 are ignored.
     */
    @Override
    public void decode(int i, Object o) {
        switch (i) {
            case 1:
                openId = (Long) o;
                break;
            case 2:
                alias = (String) o;
                break;
            case 3:
                pinyin = (String) o;
                break;
            default:
                break;
        }
    }

}
