/*
 * Issues asynchronous profile and alias calls to remote services and reports results through the
 * caller's Callback. Methods that take input validate it first; on bad input they call onException
 * with ERR_CODE_PARAMS synchronously and return. Otherwise each wraps the callback in a
 * BaseImRequest whose convert turns the service model into UserRecord objects. It then logs a
 * trace line keyed by the request's mid, gets the service proxy from ServiceFactory and passes the
 * request as the completion handler. The injected context is read only to get the app key for the
 * mobile batch lookup.
 */
package com.alibaba.wukong.im.user;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.WKConstants.ErrorCode;
import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.idl.user.client.AliasIService;
import com.alibaba.wukong.idl.user.client.UserIService;
import com.alibaba.wukong.idl.user.models.AliasModel;
import com.alibaba.wukong.idl.user.models.ProfileModel;
import com.alibaba.wukong.im.BaseImRequest;
import com.alibaba.wukong.im.TraceLogger;
import com.alibaba.wukong.im.User;
import com.alibaba.wukong.im.UserRecord;
import com.laiwang.idl.client.ServiceFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class UserRpc {
    /**
     * Supplied by the binding named wukongim. Only getUsersByMobiles reads it.
     */
    @Inject
    @Named("wukongim")
    protected Context mContext;

    /**
     * Fetches a single profile. Only positive openIds are sent, and a null profile in the reply
     * converts to a null UserRecord.
     */
    public void getUserByOpenId(Long openId, final Callback<UserRecord> callback) {
        if (openId <= 0) {
            // The message is the error code followed by the text, so the code appears in both
            // arguments.
            callback.onException(ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_CODE_PARAMS + "openId is invalid");
            return;
        }

        BaseImRequest<ProfileModel, UserRecord> request = new BaseImRequest<ProfileModel, UserRecord>(callback) {
            @Override
            public UserRecord convert(ProfileModel rpcDo) {
                if (rpcDo == null) {
                    return null;
                }

                return UserRecord.fromProfile(rpcDo);
            }
        };

        TraceLogger.logTrace(request.getMid(), "[TAG] getProfile by OpenId rpc", "[Rpc] getProfile by OpenId rpc");
        UserIService service = ServiceFactory.get(UserIService.class);
        service.getUserProfileByOpenId(openId, request);
    }

    /**
     * Fetches profiles for a batch of openIds. convert skips null entries, so the resulting list
     * can be shorter than the reply.
     */
    public void getUsersByOpenIds(List<Long> openIds, final Callback<List<UserRecord>> callback) {
        if (openIds == null || openIds.size() == 0) {
            callback.onException(ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_CODE_PARAMS + "openIds is null or empty");
            return;
        }

        BaseImRequest<List<ProfileModel>, List<UserRecord>> request = new BaseImRequest<List<ProfileModel>, List<UserRecord>>(callback) {
            @Override
            public List<UserRecord> convert(List<ProfileModel> rpcDo) {
                List<UserRecord> list = new ArrayList<UserRecord>();
                for (ProfileModel model : rpcDo) {
                    if (model != null) {
                        UserRecord user = UserRecord.fromProfile(model);
                        list.add(user);
                    }
                }

                return list;
            }
        };

        TraceLogger.logTrace(request.getMid(), "[TAG] getProfile by OpenIds rpc", "[Rpc] getProfile by OpenIds rpc");
        UserIService service = ServiceFactory.get(UserIService.class);
        service.getUserProfilesByOpenIds(openIds, request);
    }

    /**
     * Fetches one profile by mobile number. Null or empty strings are rejected before any call.
     */
    public void getUserByMobile(String mobile, final Callback<UserRecord> callback) {
        if (TextUtils.isEmpty(mobile)) {
            callback.onException(ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_CODE_PARAMS + "mobile is invalid");
            return;
        }

        BaseImRequest<ProfileModel, UserRecord> request = new BaseImRequest<ProfileModel, UserRecord>(callback) {
            @Override
            public UserRecord convert(ProfileModel rpcDo) {
                if (rpcDo == null) {
                    return null;
                }

                return UserRecord.fromProfile(rpcDo);
            }
        };

        TraceLogger.logTrace(request.getMid(), "[TAG] getProfile by mobile rpc", "[Rpc] getProfile by mobile rpc");
        UserIService service = ServiceFactory.get(UserIService.class);
        service.getUserProfileByMobile(mobile, request);
    }

    /**
     * Batch lookup by mobile numbers. isCreateNew is forwarded unchanged along with the app key,
     * and null profiles in the reply are dropped as in getUsersByOpenIds.
     */
    public void getUsersByMobiles(List<String> mobiles, Boolean isCreateNew, final Callback<List<UserRecord>> callback) {
        if (mobiles == null || mobiles.size() == 0) {
            callback.onException(ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_CODE_PARAMS + "mobiles is null or empty");
            return;
        }

        BaseImRequest<List<ProfileModel>, List<UserRecord>> request = new BaseImRequest<List<ProfileModel>, List<UserRecord>>(callback) {
            @Override
            public List<UserRecord> convert(List<ProfileModel> rpcDo) {
                List<UserRecord> list = new ArrayList<UserRecord>();
                for (ProfileModel model : rpcDo) {
                    if (model != null) {
                        UserRecord user = UserRecord.fromProfile(model);
                        list.add(user);
                    }
                }

                return list;
            }
        };

        TraceLogger.logTrace(request.getMid(), "[TAG] getProfile by mobiles rpc", "[Rpc] getProfile by mobiles rpc");
        UserIService service = ServiceFactory.get(UserIService.class);
        // The app key is derived from the injected context, so mContext must be injected before
        // this call.
        service.getUserProfilesByMobiles(WKManager.getAppKey(mContext), mobiles, isCreateNew, request);
    }

    /**
     * Sends a profile update. The reply carries no data, so convert always returns null.
     */
    public void updateProfile(ProfileModel userModel, final Callback<Void> callback) {
        if (userModel == null) {
            callback.onException(ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_CODE_PARAMS + " user model is null");
            return;
        }

        BaseImRequest<Void, Void> request = new BaseImRequest<Void, Void>(callback) {
            @Override
            public Void convert(Void rpcDo) {
                return null;
            }
        };

        TraceLogger.logTrace(request.getMid(), "[TAG] updProfile rpc", "[Rpc] updProfile");
        UserIService service = ServiceFactory.get(UserIService.class);
        service.updateUserProfile(userModel, request);
    }

    /**
     * Updates one alias and reports the returned AliasModel as a UserRecord. Only openId, alias
     * and alias pinyin are set on that record.
     */
    public void updateAlias(AliasModel model, final Callback<User> callback) {
        if (model == null) {
            callback.onException(ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_CODE_PARAMS + " alias model is null");
            return;
        }

        BaseImRequest<AliasModel, User> request = new BaseImRequest<AliasModel, User>(callback) {
            @Override
            public User convert(AliasModel rpcDo) {
                if (rpcDo == null) {
                    return null;
                }

                // A UserRecord is handed back through the User-typed callback.
                UserRecord user = new UserRecord();
                user.mOpenId = rpcDo.openId;
                user.mAlias = rpcDo.alias;
                user.mAliasPinyin = rpcDo.pinyin;
                return user;
            }
        };

        TraceLogger.logTrace(request.getMid(), "[TAG] updAlias rpc", "[Rpc] updAlias");
        AliasIService service = ServiceFactory.get(AliasIService.class);
        service.update(model, request);
    }

    /**
     * Fetches every alias, with no input to check. convert returns null, not an empty list, when
     * the reply is null or empty. Otherwise it builds one partial UserRecord per non-null model,
     * so three models with one null give a list of two.
     */
    public void getAllAliases(final Callback<List<User>> callback) {
        BaseImRequest<List<AliasModel>, List<User>> request = new BaseImRequest<List<AliasModel>, List<User>>(callback) {
            @Override
            public List<User> convert(List<AliasModel> rpcDo) {
                List<User> callbackResult = null;
                if (rpcDo != null && !rpcDo.isEmpty()) {
                    callbackResult = new ArrayList<User>(rpcDo.size());

                    for (AliasModel model : rpcDo) {
                        if (model != null) {
                            UserRecord user = new UserRecord();
                            user.mOpenId = model.openId;
                            user.mAlias = model.alias;
                            user.mAliasPinyin = model.pinyin;
                            callbackResult.add(user);
                        }
                    }
                }

                return callbackResult;
            }
        };

        TraceLogger.logTrace(request.getMid(), "[TAG] getAlias rpc", "[Rpc] getAlias");
        AliasIService service = ServiceFactory.get(AliasIService.class);
        service.queryAll(request);
    }
}
