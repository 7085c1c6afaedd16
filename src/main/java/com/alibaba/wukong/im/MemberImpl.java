/*
 * Plain Member holder whose public user and role fields are set directly and returned unchanged.
 */
package com.alibaba.wukong.im;

public class MemberImpl implements Member {
    public User mUser;
    public Member.RoleType mRoleType;

    @Override
    public User user() {
        return mUser;
    }

    @Override
    public Member.RoleType roleType() {
        return mRoleType;
    }
}
