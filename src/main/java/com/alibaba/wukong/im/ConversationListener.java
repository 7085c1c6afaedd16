/*
 * Callback interface for conversations that join or leave the local list; each call carries a
 * whole batch.
 */
package com.alibaba.wukong.im;

import java.util.List;

/**
 * Told when conversations appear in or leave the local conversation list.
 */
public interface ConversationListener {

    public void onAdded(List<Conversation> conversations);

    public void onRemoved(List<Conversation> conversations);
}
