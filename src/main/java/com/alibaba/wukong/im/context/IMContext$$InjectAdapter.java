package com.alibaba.wukong.im.context;

import android.content.Context;

import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.im.ImContext;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding that creates {@link ImContext} instances.
 */
public final class IMContext$$InjectAdapter extends Binding<ImContext> implements Provider<ImContext> {
  /**
   * Both bindings stay null until attach runs, so calling get before the graph is linked throws a
   * NullPointerException.
   */
  private Binding<Context> contextBinding;
  private Binding<AuthService> authServiceBinding;

  @Override
  public ImContext get() {
    return newImContext();
  }

  public IMContext$$InjectAdapter() {
    // The third argument marks the binding as a singleton, so the graph keeps the first ImContext
    // it builds.
    super("com.alibaba.wukong.im.context.IMContext", "members/com.alibaba.wukong.im.context.IMContext", true, com.alibaba.wukong.im.ImContext.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // This key has to match exactly the qualified key IMModule contributes for its
    // Named("wukongim") Context, or linking cannot resolve it.
    contextBinding = (Binding<Context>) linker.requestBinding("@javax.inject.Named(value=wukongim)/android.content.Context", com.alibaba.wukong.im.ImContext.class, getClass().getClassLoader());
    authServiceBinding = (Binding<AuthService>) linker.requestBinding("com.alibaba.wukong.auth.AuthService", com.alibaba.wukong.im.ImContext.class, getClass().getClassLoader());
  }

  /**
   * Used internally get dependencies of a given binding.
   * @param getBindings  the target Set of Binding&lt;?&gt;'s.
   * @param injectMembersBindings The target Set of MembersInjector Binding&lt;?&gt;'s.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Reports the bindings requested in attach so graph validation sees these edges, which means
    // the two lists must stay in step.
    getBindings.add(contextBinding);
    getBindings.add(authServiceBinding);
  }

  /**
   * Returns a new com.alibaba.wukong.im.ImContext built from the bound
   * Context and AuthService.
   */
  public ImContext newImContext() {
    ImContext result = new ImContext(contextBinding.get(), authServiceBinding.get());
    return result;
  }

}
