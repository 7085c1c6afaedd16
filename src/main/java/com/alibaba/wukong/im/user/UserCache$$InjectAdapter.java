/*
 * Binding for UserCache under the im.user key: get builds a new UserCache with no member
 * injection, and no attach or dependencies are declared.
 */
package com.alibaba.wukong.im.user;

import com.alibaba.wukong.im.UserCache;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class UserCache$$InjectAdapter extends Binding<UserCache>
    implements Provider<UserCache> {

  @Override
public UserCache get() {
UserCache result = new UserCache();
return result;
}

  public UserCache$$InjectAdapter() {
    super("com.alibaba.wukong.im.user.UserCache", "members/com.alibaba.wukong.im.user.UserCache", true, UserCache.class);
  }

}
