/*
 * Gives a member's user and role. fromValue maps a stored role code back to a RoleType, 1 to
 * MASTER and 2 to MEMBER.
 */
package com.alibaba.wukong.im;

/**
 * A member of a conversation and its role there.
 */
public interface Member {

    public enum RoleType {
        MASTER(1), MEMBER(2);

        /**
         * The stored code, which fromValue finds by a linear search over values().
         */
        private final int value;

        private RoleType(int value) {
            this.value = value;
        }

        /**
         * An unknown code gives MEMBER.
         */
        public static RoleType fromValue(int value) {
            for (RoleType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return MEMBER;
        }
    }

    public User user();

    public RoleType roleType();
}
