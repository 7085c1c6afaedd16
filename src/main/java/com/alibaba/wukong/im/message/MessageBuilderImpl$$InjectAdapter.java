/*
 * Lets the Dagger 1 object graph create and fill MessageBuilderImpl instances. The linker calls
 * attach first to resolve the context binding. Then get builds a new instance and injectFields
 * copies the resolved context into its mIMContext field, so calling get or injectMembers before
 * attach fails on the null binding.
 */
package com.alibaba.wukong.im.message;

import com.alibaba.wukong.im.ImContext;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<MessageBuilderImpl>} implementation which satisfies
 * dependencies to the base {@code Type} automatically constructing instances of
 * the {@code Type} class.
 */
public final class MessageBuilderImpl$$InjectAdapter extends Binding<MessageBuilderImpl>
    implements Provider<MessageBuilderImpl>, MembersInjector<MessageBuilderImpl> {
  private Binding<ImContext> mIMContext;

  @Override
  public MessageBuilderImpl get() {
    return createInstance();
  }

  @Override
  public void injectMembers(MessageBuilderImpl object) {
    injectFields(object);
  }

  public MessageBuilderImpl$$InjectAdapter() {
    // The true flag marks the binding as a singleton to the graph, matching the @Singleton
    // annotation on the class.
    super("com.alibaba.wukong.im.message.MessageBuilderImpl", "members/com.alibaba.wukong.im.message.MessageBuilderImpl", true, MessageBuilderImpl.class);
  }

  @Override
  public void attach(Linker linker) {
    mIMContext = (Binding<ImContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", MessageBuilderImpl.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    // The context is listed only as a members dependency because the constructor takes no
    // arguments.
    injectMembersBindings.add(mIMContext);
  }

  public MessageBuilderImpl createInstance() {
    MessageBuilderImpl result = new MessageBuilderImpl();
    injectFields(result);
    return result;
  }

  public void injectFields(MessageBuilderImpl object) {
    object.mIMContext = mIMContext.get();
  }
}
