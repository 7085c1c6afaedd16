/*
 * Maps user fields to columns of the tbuser table through the table library's annotations. Each
 * field gets a column name and sort position; openId has a unique index, mobile a plain index, and
 * isActive a default of 0. clear resets every field to zero or null so an instance can be
 * refilled.
 */
package com.alibaba.wukong.im;

import com.alibaba.bee.impl.table.BaseTableEntry;
import com.alibaba.bee.impl.table.DBColumn;
import com.alibaba.bee.impl.table.DBTable;

@DBTable(name = UserEntry.TABLE_NAME)
public class UserEntry extends BaseTableEntry {

    public static final String TABLE_NAME = "tbuser";

    /**
     * Not nullable and unique, so the table holds at most one row per openId.
     */
    @DBColumn(sort = 1, name = "openId", uniqueIndexName = "idx_user_id:1", nullable = false)
    public long mOpenId;

    @DBColumn(sort = 2, name = "tag", nullable = false)
    public long mTag;

    @DBColumn(sort = 3, name = "nickname")
    public String mNickname;

    @DBColumn(sort = 4, name = "nicknamePinyin")
    public String mNicknamePinyin;

    @DBColumn(sort = 5, name = "gender")
    public int mGender;

    @DBColumn(sort = 6, name = "avatar")
    public String mAvatar;

    @DBColumn(sort = 7, name = "remark")
    public String mRemark;

    @DBColumn(sort = 8, name = "birthday")
    public long mBirthday;

    @DBColumn(sort = 9, name = "city")
    public String mCity;

    @DBColumn(sort = 10, name = "countryCode")
    public String mCountryCode;

    @DBColumn(sort = 11, name = "mobile", indexName = "idx_user_mobile:1")
    public String mMobile;

    @DBColumn(defaultValue = "0", sort = 12, name = "isActive")
    public int mIsActive;

    /**
     * Extension data is kept as a single string column rather than as separate columns per key.
     */
    @DBColumn(sort = 13, name = "ext")
    public String mExtension;

    @DBColumn(sort = 14, name = "alias")
    public String mAlias;

    @DBColumn(sort = 15, name = "aliasPinyin")
    public String mAliasPinyin;

    public void clear() {
        mOpenId = 0;
        mTag = 0;

        mNickname = null;
        mNicknamePinyin = null;
        mGender = 0;
        mAvatar = null;
        mRemark = null;
        mBirthday = 0;
        mCity = null;
        mCountryCode = null;
        mMobile = null;
        mIsActive = 0;
        mExtension = null;

        mAlias = null;
        mAliasPinyin = null;
    }
}
