/*
 * Dagger static-injection hook: once attach has resolved the IMService binding, inject stores the
 * graph's IMService in the static IMService.sInstance, which getInstance returns.
 */
package com.alibaba.wukong.im.base;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class IMService$$StaticInjection extends StaticInjection {
  private Binding<IMService> imServiceBinding;

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    imServiceBinding = (Binding<IMService>) linker.requestBinding("com.alibaba.wukong.im.base.IMService", IMService.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    IMService.sInstance = imServiceBinding.get();
  }
}
