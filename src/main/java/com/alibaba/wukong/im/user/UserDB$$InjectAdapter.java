/*
 * Dagger binding that builds UserDB and fills its injected ImContext field. The linker calls
 * attach first to resolve the context binding by its key string. get then constructs a UserDB and
 * runs injectMembers, which reads that binding. getDependencies reports it as a members dependency
 * so the graph can check it.
 */
package com.alibaba.wukong.im.user;

import com.alibaba.wukong.im.ImContext;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class UserDB$$InjectAdapter
        extends Binding<UserDB>
        implements MembersInjector<UserDB>, Provider<UserDB>
{
    private Binding<ImContext> mIMContext;

    public UserDB get()
    {
        UserDB object = new UserDB();
        injectMembers(object);
        return object;
    }

    public void injectMembers(UserDB object)
    {
        object.mIMContext = mIMContext.get();
    }


    public UserDB$$InjectAdapter()
    {
        // The true flag marks the binding as singleton, matching the Singleton annotation on
        // UserDB.
        super("com.alibaba.wukong.im.user.UserDB", "members/com.alibaba.wukong.im.user.UserDB", true, UserDB.class);
    }

    public void attach(Linker linker)
    {
        mIMContext = (Binding<ImContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", UserDB.class, getClass().getClassLoader());
    }

    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(mIMContext);
    }
}
