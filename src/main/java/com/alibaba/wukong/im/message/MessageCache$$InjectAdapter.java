package com.alibaba.wukong.im.message;

import com.alibaba.wukong.im.MsgCache;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<MsgCache>} implementation which satisfies
 * dependencies to the base {@code Type} automatically constructing instances of
 * the {@code Type} class.
 */
public final class MessageCache$$InjectAdapter extends Binding<MsgCache>
    implements Provider<MsgCache> {

  @Override
  public MsgCache get() {
    return createInstance();
  }

  public MessageCache$$InjectAdapter() {
    // The binding keys use the MessageCache name but produce MsgCache. The true flag matches
    // singleton scope.
    super("com.alibaba.wukong.im.message.MessageCache", "members/com.alibaba.wukong.im.message.MessageCache", true, MsgCache.class);
  }

  public MsgCache createInstance() {
    // No fields are injected, so the cache is built with its plain constructor.
    MsgCache result = new MsgCache();
    return result;
  }
}
