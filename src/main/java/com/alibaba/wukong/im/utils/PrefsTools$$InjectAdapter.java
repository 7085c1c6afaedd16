/*
 * Dagger binding that builds and fills a PrefsTools. attach resolves the Context bound under the
 * name wukongim, and getDependencies reports it as a member-injection dependency. get constructs a
 * PrefsTools and then calls injectMembers to assign mContext. attach must run before get or
 * injectMembers, because contextBinding stays null until then.
 */
package com.alibaba.wukong.im.utils;

import android.content.Context;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binds resources used by a graph of objects.
 */
public final class PrefsTools$$InjectAdapter extends Binding<PrefsTools> implements MembersInjector<PrefsTools>, Provider<PrefsTools> {
  private Binding<Context> contextBinding;

  public PrefsTools$$InjectAdapter() {
    super("com.alibaba.wukong.im.utils.PrefsTools", "members/com.alibaba.wukong.im.utils.PrefsTools", true, PrefsTools.class);
  }

  @Override
  public void attach(Linker linker) {
    contextBinding = (Binding<Context>) linker.requestBinding("@javax.inject.Named(value=wukongim)/android.content.Context", PrefsTools.class, PrefsTools$$InjectAdapter.class.getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(contextBinding);
  }

  @Override
  public PrefsTools get() {
    PrefsTools result = new PrefsTools();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PrefsTools object) {
    object.mContext = contextBinding.get();
  }
}
