/*
 * Holds one user's profile as a mutable, serializable value that implements User, and its getters
 * return the fields directly. Records are built from a stored UserEntry or from a ProfileModel
 * through static factories that return null for null input, and copyFrom overwrites one record
 * with another. Equality and hashing look only at the open id, so two records that differ in
 * nickname or version still count as equal in sets and maps.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.idl.user.models.ProfileModel;
import com.alibaba.wukong.im.utils.Utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UserRecord implements User, Serializable {

    public long mOpenId;
    /**
     * The version tag: version() returns it, and both factories fill it from their source's
     * version field.
     */
    public long mTag;
    public String mNickname;
    public String mNicknamePinyin;
    public int mGender;
    public String mAvatar;
    public String mRemark;
    public long mBirthday;
    public String mCity;
    public String mCountryCode;
    public String mMobile;
    public boolean mActive;
    /**
     * Key/value pairs parsed from JSON by the factories. The map may be null, which extension(key)
     * checks for.
     */
    public Map<String, String> mExtension;
    public String mAlias;
    public String mAliasPinyin;

    @Override
    public long openId() {
        return mOpenId;
    }

    @Override
    public long version() {
        return mTag;
    }

    @Override
    public String nickname() {
        return mNickname;
    }

    @Override
    public String nicknamePinyin() {
        return mNicknamePinyin;
    }

    @Override
    public int gender() {
        return mGender;
    }

    @Override
    public String avatar() {
        return mAvatar;
    }

    @Override
    public String remark() {
        return mRemark;
    }

    @Override
    public long birthday() {
        return mBirthday;
    }

    @Override
    public String city() {
        return mCity;
    }

    @Override
    public String countryCode() {
        return mCountryCode;
    }

    @Override
    public String mobile() {
        return mMobile;
    }

    @Override
    public boolean isActive() {
        return mActive;
    }

    @Override
    public String extension(String key) {
        return mExtension == null ? null : mExtension.get(key);
    }

    /**
     * Returns the live map rather than a copy, so a caller that changes it also changes this
     * record.
     */
    @Override
    public Map<String, String> extension() {
        return mExtension;
    }

    @Override
    public String alias() {
        return mAlias;
    }

    @Override
    public String aliasPinyin() {
        return mAliasPinyin;
    }

    public static UserRecord fromEntry(UserEntry entry) {
        UserRecord record = null;
        if (entry != null) {
            record = new UserRecord();
            record.mOpenId = entry.mOpenId;
            record.mTag = entry.mTag;
            record.mNickname = entry.mNickname;
            record.mNicknamePinyin = entry.mNicknamePinyin;
            record.mGender = entry.mGender;
            record.mAvatar = entry.mAvatar;
            record.mRemark = entry.mRemark;
            record.mBirthday = entry.mBirthday;
            record.mCity = entry.mCity;
            record.mCountryCode = entry.mCountryCode;
            record.mMobile = entry.mMobile;
            // The stored entry keeps the active flag as an int; only 1 maps to true, so 0 or any
            // other value reads as inactive.
            record.mActive = entry.mIsActive == 1;
            record.mExtension = Utils.fromJson(entry.mExtension);
            record.mAlias = entry.mAlias;
            record.mAliasPinyin = entry.mAliasPinyin;
        }
        return record;
    }

    public static UserRecord fromProfile(ProfileModel profile) {
        UserRecord record = null;
        if (profile != null) {
            record = new UserRecord();
            record.mOpenId = Utils.longValue(profile.openId);
            record.mTag = Utils.longValue(profile.ver);
            record.mNickname = profile.nick;
            record.mNicknamePinyin = profile.nickPinyin;
            record.mGender = Utils.intValue(profile.gender);
            record.mAvatar = profile.avatar;
            record.mRemark = profile.remark;
            record.mBirthday = Utils.longValue(profile.dob);
            record.mCity = profile.city;
            // The model's stateCode supplies the country code.
            record.mCountryCode = profile.stateCode;
            record.mMobile = profile.mobile;
            record.mActive = Utils.booleanValue(profile.isActive);
            // This path never sets the alias fields, so records built from a profile leave them
            // null.
            record.mExtension = Utils.fromJson(profile.extension);
        }
        return record;
    }

    public void copyFrom(UserRecord record) {
        if (record != null) {
            mOpenId = record.mOpenId;
            mTag = record.mTag;
            mNickname = record.mNickname;
            mNicknamePinyin = record.mNicknamePinyin;
            mGender = record.mGender;
            mAvatar = record.mAvatar;
            mRemark = record.mRemark;
            mBirthday = record.mBirthday;
            mCity = record.mCity;
            mCountryCode = record.mCountryCode;
            mMobile = record.mMobile;
            mActive = record.mActive;
            // The extension map is copied into a new HashMap, so later edits to the source's map
            // don't reach this record. The alias fields are not assigned here and keep their
            // previous values.
            mExtension = record.mExtension == null ? null : new HashMap<String, String>(record.mExtension);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null) {
            return false;
        } else if (!(o instanceof UserRecord)) {
            return false;
        } else {
            UserRecord other = (UserRecord) o;
            // Only the open id is compared, which matches hashCode hashing that field alone.
            if (other.openId() != mOpenId) {
                return false;
            }
            return true;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 17;
        // Folds the 64-bit id into an int by XORing its high and low halves, the same scheme
        // Long.hashCode uses.
        result = prime * result + (int) (mOpenId ^ (mOpenId >>> 32));
        return result;
    }

}
