/*
 * Read-only view of one cached user profile; its Gender enum pairs each gender with the int that
 * the profile stores.
 */
package com.alibaba.wukong.im;

import java.util.Map;

/**
 * A user's profile as the SDK caches it. See UserService.
 */
public interface User {

    /**
     * Each constant's int is fixed in its declaration (UNKNOWN 0, MALE 1, FEMALE 2), so reordering
     * the constants changes ordinal() but not typeValue().
     */
    enum Gender {
        UNKNOWN(0), MALE(1), FEMALE(2);

        private final int value;

        Gender(int value) {
            this.value = value;
        }

        /**
         * The value stored in the profile and in the user table.
         */
        public int typeValue() {
            return value;
        }
    }

    long openId();

    long version();

    String nickname();

    String nicknamePinyin();

    int gender();

    String avatar();

    String remark();

    long birthday();

    String city();

    String countryCode();

    String mobile();

    boolean isActive();

    String extension(String key);

    Map<String, String> extension();

    String alias();

    String aliasPinyin();
}
