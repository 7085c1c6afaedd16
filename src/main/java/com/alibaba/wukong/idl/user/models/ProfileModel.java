/*
 * Holds a user profile: open id, version, nickname with its pinyin, gender, avatar, remark, dob,
 * city, state code, mobile, active flag and extension text. decode assigns the value to the field
 * whose FieldId equals the id.
 */
package com.alibaba.wukong.idl.user.models;

import com.laiwang.idl.FieldId;
import com.laiwang.idl.Marshal;

/**
 * A user's profile. extension is a JSON object text. Fields not sent stay null.
 */
public final class ProfileModel implements Marshal {
    @FieldId(1)
    public Long openId;

    @FieldId(2)
    public Long ver;

    @FieldId(3)
    public String nick;

    @FieldId(4)
    public String nickPinyin;

    /**
     * An Integer code, null when not sent.
     */
    @FieldId(5)
    public Integer gender;

    @FieldId(6)
    public String avatar;

    @FieldId(7)
    public String remark;

    /**
     * A Long, so an Integer value throws ClassCastException at decode.
     */
    @FieldId(8)
    public Long dob;

    @FieldId(9)
    public String city;

    @FieldId(10)
    public String stateCode;

    @FieldId(11)
    public String mobile;

    /**
     * Boxed Boolean: unboxing a missing value throws NullPointerException.
     */
    @FieldId(12)
    public Boolean isActive;

    @FieldId(13)
    public String extension;

    @Override
    public void decode(int fieldId, Object value) {
        switch (fieldId) {
            case 1:
                this.openId = (Long) value;
                break;
            case 2:
                this.ver = (Long) value;
                break;
            case 3:
                this.nick = (String) value;
                break;
            case 4:
                this.nickPinyin = (String) value;
                break;
            case 5:
                this.gender = (Integer) value;
                break;
            case 6:
                this.avatar = (String) value;
                break;
            case 7:
                this.remark = (String) value;
                break;
            case 8:
                this.dob = (Long) value;
                break;
            case 9:
                this.city = (String) value;
                break;
            case 10:
                this.stateCode = (String) value;
                break;
            case 11:
                this.mobile = (String) value;
                break;
            case 12:
                this.isActive = (Boolean) value;
                break;
            case 13:
                // Kept as text; decode does not parse the JSON.
                this.extension = (String) value;
                break;
            default:
                // Ids past 13 are ignored.
                break;
        }
    }
}
