/*
 * Asynchronous operations on user profiles and aliases. Every method reports through a Callback
 * instead of returning a value, and UserListener instances registered here receive the add, change
 * and alias events.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;

import java.util.List;
import java.util.Map;

/**
 * User profiles and aliases. Get it with IMEngine.getIMService(UserService.class).
 */
public interface UserService {

    void updateAvatar(Callback<Void> callback, String avatar);

    void updateNickname(Callback<Void> callback, String nickName);

    void updateRemark(Callback<Void> callback, String remark);

    void updateExtension(Callback<Void> callback, String key, String value);

    void updateExtension(Callback<Void> callback, Map<String, String> extension);

    void updateNickAndAvatar(Callback<Void> callback, String nickname, String avatar);

    /**
     * Gender and birthday are object types here, so a caller can pass null for them.
     */
    void updateProfile(Callback<Void> callback, User.Gender gender, Long birthday, String nickname,
            String remark, String city);

    /**
     * getUser is overloaded on Long and String, so a bare null second argument is ambiguous to the
     * compiler and needs a cast to pick an overload.
     */
    void getUser(Callback<User> callback, Long openId);

    void listUsers(Callback<List<User>> callback, List<Long> openIds);

    void getUser(Callback<User> callback, String mobile);

    void listUsers(Callback<List<User>> callback, List<String> mobiles, boolean isCreateNew);

    void updateAlias(Callback<User> callback, long openId, String alias);

    void fetchUserAllAlias(Callback<List<User>> callback);

    void addUserListener(UserListener listener);

    void removeUserListener(UserListener listener);
}
