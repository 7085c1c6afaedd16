/*
 * Registers the Dagger 1 bindings declared by IMModule with an object graph. contributeBindings
 * adds one ProvidesBinding per provider method, each under a string key that consumers must
 * request verbatim. Each binding keeps the module instance and forwards get() to the matching
 * module method. The five service bindings also receive, in attach, a binding for their concrete
 * implementation class and report it in getDependencies, so the linker must attach them before
 * get() is called. Only the Context binding is created as non-singleton.
 */
package com.alibaba.wukong.im.context;

import android.content.Context;

import com.alibaba.bee.DBManager;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.im.CloudSettingService;
import com.alibaba.wukong.im.ConversationService;
import com.alibaba.wukong.im.MessageBuilder;
import com.alibaba.wukong.im.MessageService;
import com.alibaba.wukong.im.UserService;
import com.alibaba.wukong.im.base.IMService;
import com.alibaba.wukong.im.cloud.CloudSettingServiceImpl;
import com.alibaba.wukong.im.conversation.ConversationServiceImpl;
import com.alibaba.wukong.im.message.MessageBuilderImpl;
import com.alibaba.wukong.im.message.MessageServiceImpl;
import com.alibaba.wukong.im.user.UserServiceImpl;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

/**
 * Module adapter that contributes the bindings provided by {@link IMModule}.
 */
public final class IMModule$$ModuleAdapter extends ModuleAdapter<IMModule> {
  /**
   * Types the graph may be asked to inject: AuthService and DBManager appear in the members/ key
   * form, while the five service interfaces appear as plain provider keys.
   */
  private static final String[] INJECTS = { "members/com.alibaba.wukong.auth.AuthService", "com.alibaba.wukong.im.ConversationService", "members/com.alibaba.bee.DBManager", "com.alibaba.wukong.im.MessageBuilder", "com.alibaba.wukong.im.UserService", "com.alibaba.wukong.im.MessageService", "com.alibaba.wukong.im.CloudSettingService", };
  /**
   * IMService has its static members injected from the graph built with this module.
   */
  private static final Class<?>[] STATIC_INJECTIONS = { IMService.class, };
  private static final Class<?>[] INCLUDES = { };

  public IMModule$$ModuleAdapter() {
    // After the arrays come overrides false, complete true and library false. The module must
    // satisfy its dependencies within its own graph, and it may not replace bindings from other
    // modules.
    super(IMModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override
  public void getBindings(BindingsGroup bindings, IMModule module) {
    contributeBindings(bindings, module);
  }

  /**
   * The same module instance backs all eight bindings. The named Context key is the exact string
   * that the ImContext adapter requests in its attach.
   */
  public void contributeBindings(BindingsGroup bindings, final IMModule module) {
    // The key carries the wukongim qualifier, so a request for a plain android.content.Context key
    // does not match it.
    bindings.contributeProvidesBinding("@javax.inject.Named(value=wukongim)/android.content.Context", new ContextBinding(module));
    bindings.contributeProvidesBinding("com.alibaba.wukong.auth.AuthService", new AuthServiceBinding(module));
    bindings.contributeProvidesBinding("com.alibaba.bee.DBManager", new DBManagerBinding(module));
    bindings.contributeProvidesBinding("com.alibaba.wukong.im.ConversationService", new ConversationServiceBinding(module));
    bindings.contributeProvidesBinding("com.alibaba.wukong.im.MessageBuilder", new MessageBuilderBinding(module));
    bindings.contributeProvidesBinding("com.alibaba.wukong.im.UserService", new UserServiceBinding(module));
    bindings.contributeProvidesBinding("com.alibaba.wukong.im.MessageService", new MessageServiceBinding(module));
    bindings.contributeProvidesBinding("com.alibaba.wukong.im.CloudSettingService", new CloudSettingServiceBinding(module));
  }

  /**
   * A {@code Binding<AuthService>} backed by {@code IMModule.provideAuth()}.
   */
  public static final class AuthServiceBinding extends ProvidesBinding<AuthService>  {
    private final IMModule module;

    @Override
    public AuthService get() {
      return provideAuth();
    }

    public AuthServiceBinding(IMModule module) {
      // The second argument, true, makes the graph keep the first AuthService returned, matching
      // the Singleton annotation on provideAuth.
      super("com.alibaba.wukong.auth.AuthService", true, "com.alibaba.wukong.im.context.IMModule", "provideAuth");
      this.module = module;
      // Marked non-library, the same as the library flag passed in the adapter constructor.
      setLibrary(false);
    }

    public AuthService provideAuth() {
      return module.provideAuth();
    }
  }


  /**
   * A {@code Binding<Context>} backed by {@code IMModule.provideContext()}.
   */
  public static final class ContextBinding extends ProvidesBinding<Context>  {
    private final IMModule module;

    @Override
    public Context get() {
      return provideContext();
    }

    public ContextBinding(IMModule module) {
      // The second argument, false, means every get() calls provideContext again; the module still
      // hands back the one Context it stored.
      super("@javax.inject.Named(value=wukongim)/android.content.Context", false, "com.alibaba.wukong.im.context.IMModule", "provideContext");
      this.module = module;
      setLibrary(false);
    }

    public Context provideContext() {
      return module.provideContext();
    }
  }


  /**
   * A {@code Binding<DBManager>} backed by {@code IMModule.provideDBManager()}.
   */
  public static final class DBManagerBinding extends ProvidesBinding<DBManager>  {
    private final IMModule module;

    @Override
    public DBManager get() {
      return provideDBManager();
    }

    public DBManagerBinding(IMModule module) {
      // Singleton, so DBManager.getInstance is reached through this binding at most once per
      // graph.
      super("com.alibaba.bee.DBManager", true, "com.alibaba.wukong.im.context.IMModule", "provideDBManager");
      this.module = module;
      setLibrary(false);
    }

    public DBManager provideDBManager() {
      return module.provideDBManager();
    }
  }


  /**
   * A {@code Binding<ConversationService>} backed by
   * {@code IMModule.provideConversationService(ConversationServiceImpl)}.
   */
  public static final class ConversationServiceBinding extends ProvidesBinding<ConversationService> implements Provider<ConversationService> {

    private final IMModule module;

    /**
     * Stays null until attach runs, so get() needs the linker to have attached this binding first.
     */
    private Binding<ConversationServiceImpl> implBinding;

    @Override
    public ConversationService get() {
      return provideConversationService();
    }

    public ConversationServiceBinding(IMModule module) {
      super("com.alibaba.wukong.im.ConversationService", true, "com.alibaba.wukong.im.context.IMModule", "provideConversationService");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      String key = "com.alibaba.wukong.im.conversation.ConversationServiceImpl";
      // IMModule is named as the requester of the implementation key, and this adapter's class
      // loader is passed for resolving it.
      implBinding = (Binding<ConversationServiceImpl>) linker.requestBinding(key, IMModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Exposes the implementation binding so that graph validation sees the dependency of the
      // interface on its implementation.
      getBindings.add(implBinding);
    }

    public ConversationService provideConversationService() {
      // Whatever the implementation binding yields is passed to the module, which returns it
      // unchanged, typed as the interface.
      return module.provideConversationService(implBinding.get());
    }
  }


  /**
   * A {@code Binding<MessageBuilder>} backed by
   * {@code IMModule.provideMessageBuilder(MessageBuilderImpl)}.
   */
  public static final class MessageBuilderBinding extends ProvidesBinding<MessageBuilder>  implements Provider<MessageBuilder> {
    private final IMModule module;

    private Binding<MessageBuilderImpl> implBinding;

    @Override
    public MessageBuilder get() {
      return provideMessageBuilder();
    }

    public MessageBuilderBinding(IMModule module) {
      super("com.alibaba.wukong.im.MessageBuilder", true, "com.alibaba.wukong.im.context.IMModule", "provideMessageBuilder");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      String key = "com.alibaba.wukong.im.message.MessageBuilderImpl";
      // Same pattern as ConversationServiceBinding: the MessageBuilderImpl binding is resolved
      // here, before any get().
      implBinding = (Binding<MessageBuilderImpl>)linker.requestBinding(key, IMModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(implBinding);
    }

    public MessageBuilder provideMessageBuilder() {
      // Returns the injected MessageBuilderImpl as a MessageBuilder; the Singleton flag in the
      // constructor makes later requests reuse it.
      return module.provideMessageBuilder(implBinding.get());
    }
  }


  /**
   * A {@code Binding<UserService>} backed by
   * {@code IMModule.provideUserService(UserServiceImpl)}.
   */
  public static final class UserServiceBinding extends ProvidesBinding<UserService>  implements Provider<UserService> {
    private final IMModule module;

    private Binding<UserServiceImpl> implBinding;

    @Override
    public UserService get() {
      return provideUserService();
    }

    public UserServiceBinding(IMModule module) {
      super("com.alibaba.wukong.im.UserService", true, "com.alibaba.wukong.im.context.IMModule", "provideUserService");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      String key = "com.alibaba.wukong.im.user.UserServiceImpl";
      // Resolves the UserServiceImpl binding that provideUserService needs; without this step
      // implBinding stays null.
      implBinding = (Binding<UserServiceImpl>)linker.requestBinding(key, IMModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Only the implementation binding is reported, since that is the single input of
      // provideUserService.
      getBindings.add(implBinding);
    }

    public UserService provideUserService() {
      return module.provideUserService(implBinding.get());
    }
  }


  /**
   * A {@code Binding<MessageService>} backed by
   * {@code IMModule.provideMessageService(MessageServiceImpl)}.
   */
  public static final class MessageServiceBinding extends ProvidesBinding<MessageService>  implements Provider<MessageService> {
    private final IMModule module;

    private Binding<MessageServiceImpl> implBinding;

    @Override
    public MessageService get() {
      return provideMessageService();
    }

    public MessageServiceBinding(IMModule module) {
      super("com.alibaba.wukong.im.MessageService", true, "com.alibaba.wukong.im.context.IMModule", "provideMessageService");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      String key = "com.alibaba.wukong.im.message.MessageServiceImpl";
      // Resolves the MessageServiceImpl binding under its fully qualified class name.
      implBinding = (Binding<MessageServiceImpl>)linker.requestBinding(key, IMModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(implBinding);
    }

    public MessageService provideMessageService() {
      // Forwards the implementation instance through the module, which returns it as the
      // MessageService.
      return module.provideMessageService(implBinding.get());
    }
  }


  /**
   * A {@code Binding<CloudSettingService>} backed by
   * {@code IMModule.provideCloudSettingService(CloudSettingServiceImpl)}.
   */
  public static final class CloudSettingServiceBinding extends ProvidesBinding<CloudSettingService>  implements Provider<CloudSettingService> {
    private final IMModule module;

    private Binding<CloudSettingServiceImpl> implBinding;

    @Override
    public CloudSettingService get() {
      return provideCloudSettingService();
    }

    public CloudSettingServiceBinding(IMModule module) {
      super("com.alibaba.wukong.im.CloudSettingService", true, "com.alibaba.wukong.im.context.IMModule", "provideCloudSettingService");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      String key = "com.alibaba.wukong.im.cloud.CloudSettingServiceImpl";
      // Resolves the CloudSettingServiceImpl binding under its fully qualified class name.
      implBinding = (Binding<CloudSettingServiceImpl>)linker.requestBinding(key, IMModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(implBinding);
    }

    public CloudSettingService provideCloudSettingService() {
      // The module returns the CloudSettingServiceImpl as is; because this binding is a singleton,
      // the graph keeps this first result.
      return module.provideCloudSettingService(implBinding.get());
    }
  }


}
