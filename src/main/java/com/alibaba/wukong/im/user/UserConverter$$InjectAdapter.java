/*
 * Dagger binding that creates UserConverter objects and sets their mIMContext field. attach
 * resolves the context binding by key, with UserConverter as requester, and must run before get.
 * get constructs the converter and calls injectMembers, and getDependencies lists the context
 * binding so the graph can check it.
 */
package com.alibaba.wukong.im.user;

import com.alibaba.wukong.im.ImContext;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class UserConverter$$InjectAdapter extends Binding<UserConverter>
    implements MembersInjector<UserConverter>, Provider<UserConverter> {
  private Binding<ImContext> mIMContext;

  @Override
public UserConverter get() {
UserConverter result = new UserConverter();
injectMembers(result);
return result;
}

@Override
public void injectMembers(UserConverter object) {
object.mIMContext = mIMContext.get();
}

  public UserConverter$$InjectAdapter() {
    super("com.alibaba.wukong.im.user.UserConverter", "members/com.alibaba.wukong.im.user.UserConverter", true, UserConverter.class);
  }

  @Override
  public void attach(Linker linker) {
    mIMContext = (Binding<ImContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", UserConverter.class, getClass().getClassLoader()) ;
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mIMContext) ;
  }
}
