/*
 * Dagger provider binding whose get returns a new UserNotifier, with no dependencies to attach or
 * inject. It is registered under the UserEventPoster keys and marked singleton.
 */
package com.alibaba.wukong.im.user;

import com.alibaba.wukong.im.UserNotifier;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class UserEventPoster$$InjectAdapter
        extends Binding<UserNotifier>
        implements Provider<UserNotifier>
{
    public UserNotifier get()
    {
        UserNotifier object = new UserNotifier();
        return object;
    }

    public UserEventPoster$$InjectAdapter()
    {
        super("com.alibaba.wukong.im.user.UserEventPoster", "members/com.alibaba.wukong.im.user.UserEventPoster", true, UserNotifier.class);
    }
}
