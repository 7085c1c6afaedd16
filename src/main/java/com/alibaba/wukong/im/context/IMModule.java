/*
 * Declares the Dagger 1 module whose provider methods IMModule$$ModuleAdapter turns into bindings.
 * It stores the Context given at construction and serves it under the wukongim name. AuthService
 * and DBManager come from their own getInstance calls, and each service interface is bound by
 * returning its injected implementation unchanged.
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

import dagger.Provides;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * These injects and staticInjections lists correspond to the INJECTS and STATIC_INJECTIONS arrays
 * in the adapter.
 */
@dagger.Module(injects = {AuthService.class, ConversationService.class, DBManager.class, MessageBuilder.class, UserService.class, MessageService.class, CloudSettingService.class}, staticInjections = {IMService.class})
public class IMModule {

    private Context mContext;

    public IMModule(Context context) {
        mContext = context;
    }

    // Not Singleton, yet every call returns the same Context stored by the constructor.
    @Named("wukongim")
    @Provides
    Context provideContext() {
        return mContext;
    }

    @Singleton
    @Provides
    AuthService provideAuth() {
        return AuthService.getInstance();
    }

    @Singleton
    @Provides
    DBManager provideDBManager() {
        return DBManager.getInstance();
    }

    // Singleton, so the graph keeps the first ConversationServiceImpl passed in and hands it to
    // every later request.
    @Singleton
    @Provides
    ConversationService provideConversationService(
        ConversationServiceImpl conversationService) {
        return conversationService;
    }

    @Singleton
    @Provides
    MessageBuilder provideMessageBuilder(MessageBuilderImpl messageBuilderImpl) {
        return messageBuilderImpl;
    }

    @Singleton
    @Provides
    UserService provideUserService(UserServiceImpl userService) {
        return userService;
    }

    @Singleton
    @Provides
    MessageService provideMessageService(MessageServiceImpl messageService) {
        return messageService;
    }

    @Singleton
    @Provides
    CloudSettingService provideCloudSettingService(
        CloudSettingServiceImpl cloudSettingService) {
        return cloudSettingService;
    }

}
