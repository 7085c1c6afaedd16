/*
 * Dependency-injection binding that creates CloudSettingRpc objects and sets their one injected
 * field, the Context qualified with the wukongim name. attach() must resolve that binding through
 * the linker before get(), injectMembers() or createInstance() run, since injectFields() reads it
 * directly.
 */
package com.alibaba.wukong.im.cloud;

import android.content.Context;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CloudSettingRpc$$InjectAdapter extends Binding<CloudSettingRpc> implements MembersInjector<CloudSettingRpc>, Provider<CloudSettingRpc> {
  private Binding<Context> contextBinding;

  @Override
  public CloudSettingRpc get() {
    return createInstance();
  }
  @Override
  public void injectMembers(CloudSettingRpc object) {
    injectFields(object);
  }
  public CloudSettingRpc$$InjectAdapter() {
    super("com.alibaba.wukong.im.cloud.CloudSettingRpc", "members/com.alibaba.wukong.im.cloud.CloudSettingRpc", true, CloudSettingRpc.class);
  }
  @Override
  public void attach(Linker linker) {
    // The key string encodes the @Named qualifier, so only the Context bound under that name
    // matches.
    contextBinding = (Binding<Context>) linker.requestBinding("@javax.inject.Named(value=wukongim)/android.content.Context", CloudSettingRpc.class, getClass().getClassLoader());
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed as a member-injection dependency because the Context is set on a field after
    // construction.
    injectMembersBindings.add(contextBinding);
  }
  public CloudSettingRpc createInstance(){
    CloudSettingRpc result = new CloudSettingRpc();
    injectFields(result);
    return result;
  }
  /**
   * Copies the linked Context into the field; both createInstance and injectMembers end here.
   */
  public void injectFields(CloudSettingRpc object){
      object.mContext = contextBinding.get();
  }
}
