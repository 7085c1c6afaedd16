/*
 * Declares profile RPCs: lookup by one or many open ids, lookup by one or many mobiles, and
 * profile update.
 */
package com.alibaba.wukong.idl.user.client;

import com.alibaba.wukong.idl.user.models.ProfileModel;
import com.laiwang.idl.client.RequestHandler;
import com.laiwang.idl.service.SClient;

import java.util.List;

/**
 * User profiles. Results come back only through the RequestHandler.
 */
public interface UserIService extends SClient {

    void getUserProfileByOpenId(Long openId, RequestHandler<ProfileModel> handler);

    void getUserProfilesByOpenIds(List<Long> openIds, RequestHandler<List<ProfileModel>> handler);

    void getUserProfileByMobile(String mobile, RequestHandler<ProfileModel> handler);

    /**
     * Takes an app key and a create flag besides the mobiles; the flag is boxed, so it can be
     * null.
     */
    void getUserProfilesByMobiles(String appKey, List<String> mobiles, Boolean isCreateNew,
            RequestHandler<List<ProfileModel>> handler);

    void updateUserProfile(ProfileModel profile, RequestHandler<Void> handler);
}
