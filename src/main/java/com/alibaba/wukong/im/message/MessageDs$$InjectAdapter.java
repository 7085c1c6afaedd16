/*
 * Dagger binding that builds MessageDs objects and fills their injected mIMContext field. attach
 * must run first, since it resolves the context binding through the Linker. getDependencies then
 * reports that binding as a members-injection dependency, and get constructs the object and
 * delegates to injectMembers. The third constructor argument marks the binding as a singleton.
 */
package com.alibaba.wukong.im.message;

import com.alibaba.wukong.im.ImContext;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class MessageDs$$InjectAdapter extends Binding<MessageDs>
        implements MembersInjector<MessageDs>, Provider<MessageDs> {
    /**
     * Resolved in attach. It stays null until then, so get and injectMembers depend on attach
     * having been called.
     */
    private Binding<ImContext> mIMContext;

    public MessageDs$$InjectAdapter() {
        super(
                    "com.alibaba.wukong.im.message.MessageDs",
                    "members/com.alibaba.wukong.im.message.MessageDs", true,
                    MessageDs.class);
    }

    @Override public void attach(Linker linker) {
        // Looks up the dependency by its string key. The key text must match the key under which
        // the context binding is registered.
        mIMContext = (Binding<ImContext>) linker.requestBinding(
            "com.alibaba.wukong.im.context.IMContext", MessageDs.class,
            getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings,
        Set<Binding<?>> injectMembersBindings) {
        // Listed as a members dependency, not a constructor one, because the value is assigned to
        // a field after construction.
        injectMembersBindings.add(mIMContext);
    }

    @Override public MessageDs get() {
        MessageDs result = new MessageDs();
        injectMembers(result);
        return result;
    }

    @Override public void injectMembers(MessageDs object) {
        object.mIMContext = mIMContext.get();
    }
}
