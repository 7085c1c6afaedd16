/*
 * Dagger adapter that creates ConversationDB with its no-argument constructor and then sets its
 * mIMContext field from a linked ImContext binding. attach must run before get or injectMembers,
 * because both read the binding that attach stores.
 */
package com.alibaba.wukong.im.conversation;

import com.alibaba.wukong.im.ImContext;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates ConversationDB and injects its members.
 */
public final class ConversationDB$$InjectAdapter extends Binding<ConversationDB>
        implements
            Provider<ConversationDB>,
            MembersInjector<ConversationDB> {
    /**
     * Set by attach and null until linking has run.
     */
    private Binding<ImContext> mIMContext;

    @SuppressWarnings("unchecked")
    public ConversationDB$$InjectAdapter() {
        // The true argument is the singleton flag, so Dagger keeps one ConversationDB per graph,
        // in line with its @Singleton annotation.
        super("com.alibaba.wukong.im.conversation.ConversationDB",
                "members/com.alibaba.wukong.im.conversation.ConversationDB", true,
                ConversationDB.class);
    }

    @Override
    public void attach(Linker linker) {
        mIMContext = (Binding<ImContext>) linker.requestBinding(
                "com.alibaba.wukong.im.context.IMContext", ConversationDB.class,
                getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {
        // This goes in the members set, not getBindings, because the dependency is filled by field
        // injection rather than by a constructor argument.
        injectMembersBindings.add(mIMContext);
    }

    @Override
    public ConversationDB get() {
        ConversationDB result = new ConversationDB();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ConversationDB object) {
        // Each injection reads the linked binding's current value into the field.
        object.mIMContext = mIMContext.get();
    }
}
