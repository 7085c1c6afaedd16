/*
 * Builds ConversationCache instances with the no-argument constructor. It overrides neither attach
 * nor getDependencies, so it requests and reports no other bindings.
 */
package com.alibaba.wukong.im.conversation;

import com.alibaba.wukong.im.ConversationCache;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding that creates {@link ConversationCache} instances.
 */
public final class ConversationCache$$InjectAdapter extends Binding<ConversationCache> implements Provider<ConversationCache> {

  @Override
  public ConversationCache get() {
    return newConversationCache();
  }

  public ConversationCache$$InjectAdapter() {
    // The third argument, true, marks this binding as a singleton, so the graph reuses the first
    // instance it builds.
    super("com.alibaba.wukong.im.conversation.ConversationCache", "members/com.alibaba.wukong.im.conversation.ConversationCache", true, com.alibaba.wukong.im.ConversationCache.class);
  }

  /**
   * Returns a new com.alibaba.wukong.im.conversation.ConversationCache.
   */
  public ConversationCache newConversationCache() {
    ConversationCache result = new ConversationCache();
    return result;
  }

}
