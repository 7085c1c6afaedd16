/*
 * Dependency-injection binding for CloudSettingServiceImpl that creates instances and fills their
 * single IM context field. attach() looks the binding up by the IMContext key string, and
 * getDependencies() lists it for member injection. Both createInstance() and injectMembers()
 * funnel into injectFields(), which copies the linked value in, so attach() has to run first.
 */
package com.alibaba.wukong.im.cloud;

import com.alibaba.wukong.im.ImContext;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CloudSettingServiceImpl$$InjectAdapter extends Binding<CloudSettingServiceImpl> implements MembersInjector<CloudSettingServiceImpl>, Provider<CloudSettingServiceImpl> {
  private Binding<ImContext> mIMContext;

  @Override
  public CloudSettingServiceImpl get() {
    return createInstance();
  }
  @Override
  public void injectMembers(CloudSettingServiceImpl object) {
    injectFields(object);
  }
  public CloudSettingServiceImpl$$InjectAdapter() {
    super("com.alibaba.wukong.im.cloud.CloudSettingServiceImpl", "members/com.alibaba.wukong.im.cloud.CloudSettingServiceImpl", true, CloudSettingServiceImpl.class);
  }
  @Override
  public void attach(Linker linker) {
    mIMContext = (Binding<ImContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", CloudSettingServiceImpl.class, getClass().getClassLoader());
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mIMContext);
  }
  public CloudSettingServiceImpl createInstance(){
    // Built with the no-argument constructor and injected immediately, so mIMContext is unset only
    // between these two steps.
    CloudSettingServiceImpl result = new CloudSettingServiceImpl();
    injectFields(result);
    return result;
  }
  public void injectFields(CloudSettingServiceImpl object){
      object.mIMContext=mIMContext.get();
  }
}
