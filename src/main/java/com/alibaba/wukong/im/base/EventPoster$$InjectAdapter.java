/*
 * Dagger binding for the key named after EventPoster; its get builds a new ListenerDispatcher with
 * no members injected, and the true constructor flag marks the binding a singleton.
 */
package com.alibaba.wukong.im.base;

import com.alibaba.wukong.im.ListenerDispatcher;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class EventPoster$$InjectAdapter extends Binding<ListenerDispatcher> implements Provider<ListenerDispatcher> {
  public EventPoster$$InjectAdapter() {
    super("com.alibaba.wukong.im.base.EventPoster", "members/com.alibaba.wukong.im.base.EventPoster", true, ListenerDispatcher.class);
  }

  @Override
  public ListenerDispatcher get() {
    ListenerDispatcher result = new ListenerDispatcher();
    return result;
  }
}
