package com.alibaba.wukong.im.user;

import com.alibaba.wukong.im.ImContext;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates
 * <code>com.alibaba.wukong.im.user.UserServiceImpl</code> and injects its members.
 */
public final class UserServiceImpl$$InjectAdapter extends Binding<UserServiceImpl>
        implements MembersInjector<UserServiceImpl>, Provider<UserServiceImpl> {
    /**
     * Binding for the one injected field. It is resolved in attach and read in injectFields.
     */
    private Binding<ImContext> mIMContext;

    public UserServiceImpl$$InjectAdapter() {
        // The third argument marks the binding as a singleton, matching @Singleton on the class.
        super("com.alibaba.wukong.im.user.UserServiceImpl", "members/com.alibaba.wukong.im.user.UserServiceImpl", true, UserServiceImpl.class);
    }

    @Override
    public UserServiceImpl get() {
        return createInstance();
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependencies.
     * 
     * @param linker used to request a reference the binding's dependencies.
     */
     @Override
     public void attach(Linker linker) {
         // Looked up under this exact key string, which must match the key the context is provided
         // under, or linking fails.
         mIMContext = (Binding<ImContext>) linker.requestBinding("com.alibaba.wukong.im.context.IMContext", UserServiceImpl.class, getClass().getClassLoader());
     }

    /**
     * Invoked to gather the set of dependencies this binding has.
     * 
     * @param getBindings set of dependencies this binding has.
     * @param injectMembersBindings set of injected members dependencies this binding has.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Listed as a members-injection dependency because the instance is built with the no-arg
        // constructor.
        injectMembersBindings.add(mIMContext);
    }

    /**
     * Fully create an instance of <code>com.alibaba.wukong.im.user.UserServiceImpl</code>.  The returned injected instance
     * will be fully ready for use.
     * 
     * @return fully injected instance of <code>com.alibaba.wukong.im.user.UserServiceImpl</code>.
     */
    public UserServiceImpl createInstance() {
        UserServiceImpl result = new UserServiceImpl();
        // mIMContext stays null until this runs. attach must have been called first.
        injectFields(result);
        return result;
    }

    /**
     * Inject the dependencies of the specified object.  The members of the passed in object
     * will be fully injected.
     * 
     * @param object object to inject dependencies into.
     */
    @Override
    public void injectMembers(UserServiceImpl object) {
        injectFields(object);
    }

    public void injectFields(UserServiceImpl object) {
        object.mIMContext = mIMContext.get();
    }

}
