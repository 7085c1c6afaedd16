/*
 * Receives batches of users when they are added, when their profiles change, and when their
 * aliases change.
 */
package com.alibaba.wukong.im;

import java.util.List;

/**
 * User events, called on the main thread. See UserService.addUserListener.
 */
public interface UserListener {

    void onAdded(List<User> users);

    void onChanged(List<User> users);

    void onAliasChanged(List<User> users);
}
