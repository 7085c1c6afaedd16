/*
 * Dependency-injection binding that builds CloudSettingPref objects and fills their two injected
 * fields. attach() resolves the named Context and the IM context bindings through the linker, and
 * getDependencies() reports them as member-injection dependencies. createInstance() and
 * injectMembers() then both copy the resolved values into the target's fields through
 * injectFields(). attach() has to run before any get() or injectMembers() call, since
 * injectFields() dereferences the bindings it sets.
 */
package com.alibaba.wukong.im.cloud;

import android.content.Context;

import com.alibaba.wukong.im.ImContext;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CloudSettingPref$$InjectAdapter extends Binding<CloudSettingPref> implements MembersInjector<CloudSettingPref>, Provider<CloudSettingPref> {
  private Binding<Context> contextBinding;
  private Binding<ImContext> mIMContext;

  @Override
  public CloudSettingPref get() {
    return createInstance();
  }
  @Override
  public void injectMembers(CloudSettingPref object) {
    injectFields(object);
  }
  public CloudSettingPref$$InjectAdapter() {
    super("com.alibaba.wukong.im.cloud.CloudSettingPref", "members/com.alibaba.wukong.im.cloud.CloudSettingPref", true, CloudSettingPref.class);
  }
  @Override
  public void attach(Linker linker) {
    // The key string carries the @Named qualifier, so only the Context bound under the wukongim
    // name matches.
    contextBinding = (Binding<Context>) linker.requestBinding("@javax.inject.Named(value=wukongim)/android.content.Context", CloudSettingPref.class, getClass().getClassLoader());
    mIMContext = (Binding<ImContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", CloudSettingPref.class, getClass().getClassLoader());
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go into the member-injection set because the values land in fields after construction;
    // the get-bindings set is left untouched.
    injectMembersBindings.add(contextBinding);
    injectMembersBindings.add(mIMContext);
  }
  public CloudSettingPref createInstance(){
    CloudSettingPref result = new CloudSettingPref();
    // Injection happens right after the no-argument constructor, so the fields are empty only
    // between these two steps.
    injectFields(result);
    return result;
  }
  public void injectFields(CloudSettingPref object){
      object.mContext = contextBinding.get();
      object.mIMContext=mIMContext.get();
  }
}
