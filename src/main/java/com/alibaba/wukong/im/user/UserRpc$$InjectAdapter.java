/*
 * Dagger binding that builds UserRpc and injects its Context field from the binding qualified with
 * the name wukongim. attach must run before get, since get calls injectMembers, which reads the
 * binding that attach resolves. getDependencies lists that binding as a members dependency.
 */
package com.alibaba.wukong.im.user;

import android.content.Context;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class UserRpc$$InjectAdapter
        extends Binding<UserRpc>
        implements MembersInjector<UserRpc>, Provider<UserRpc>
{
    private Binding<Context> mContextBinding;

    public UserRpc get()
    {
        UserRpc object = new UserRpc();
        injectMembers(object);
        return object;
    }

    public void injectMembers(UserRpc object)
    {
        object.mContext = mContextBinding.get();
    }


    public UserRpc$$InjectAdapter()
    {
        // The true flag marks the binding as singleton, matching the Singleton annotation on
        // UserRpc.
        super("com.alibaba.wukong.im.user.UserRpc", "members/com.alibaba.wukong.im.user.UserRpc", true, UserRpc.class);
    }

    public void attach(Linker linker)
    {
        mContextBinding = (Binding<Context>) linker.requestBinding("@javax.inject.Named(value=wukongim)/android.content.Context", UserRpc.class, getClass().getClassLoader());
    }

    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(mContextBinding);
    }
}
