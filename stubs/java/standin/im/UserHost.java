// Part of the stand-in IM server (standin.im.ImServer): profiles and aliases.
package standin.im;

import com.alibaba.wukong.idl.user.client.AliasIService;
import com.alibaba.wukong.idl.user.client.UserIService;
import com.alibaba.wukong.idl.user.models.AliasModel;
import com.alibaba.wukong.idl.user.models.ProfileModel;
import com.laiwang.idl.client.RequestHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Profiles by open id or mobile (unknown ones are left out of lists; isCreateNew makes accounts for
 * unknown mobiles), the caller's own profile update (fields sent replace, the version goes up), and
 * the caller's aliases for others, each change also written to the caller's sync log.
 */
final class UserHost implements UserIService, AliasIService {
    private final ImServer mServer;

    UserHost(ImServer server) {
        mServer = server;
    }

    @Override
    public void getUserProfileByOpenId(Long openId, RequestHandler<ProfileModel> handler) {
        Account a = openId == null ? null : mServer.existing(openId);
        if (a == null) {
            ImServer.refuse(handler, "404", "no user " + openId);
            return;
        }
        handler.onSuccess(a.profile);
    }

    @Override
    public void getUserProfilesByOpenIds(List<Long> openIds, RequestHandler<List<ProfileModel>> handler) {
        List<ProfileModel> list = new ArrayList<ProfileModel>();
        for (Long id : openIds) {
            Account a = id == null ? null : mServer.existing(id);
            if (a != null) {
                list.add(a.profile);
            }
        }
        handler.onSuccess(list);
    }

    @Override
    public void getUserProfileByMobile(String mobile, RequestHandler<ProfileModel> handler) {
        Account a = mServer.findByMobile(mobile);
        if (a == null) {
            ImServer.refuse(handler, "404", "no user with mobile " + mobile);
            return;
        }
        handler.onSuccess(a.profile);
    }

    @Override
    public void getUserProfilesByMobiles(String appKey, List<String> mobiles, Boolean isCreateNew,
            RequestHandler<List<ProfileModel>> handler) {
        List<ProfileModel> list = new ArrayList<ProfileModel>();
        for (String mobile : mobiles) {
            Account a = mServer.findByMobile(mobile);
            if (a == null && Boolean.TRUE.equals(isCreateNew)) {
                a = mServer.newAccount().profile(null, mobile);
            }
            if (a != null) {
                list.add(a.profile);
            }
        }
        handler.onSuccess(list);
    }

    @Override
    public void updateUserProfile(ProfileModel model, RequestHandler<Void> handler) {
        ProfileModel p = mServer.caller().profile;
        if (model.nick != null) {
            p.nick = model.nick;
            p.nickPinyin = model.nick;
        }
        if (model.avatar != null) {
            p.avatar = model.avatar;
        }
        if (model.remark != null) {
            p.remark = model.remark;
        }
        if (model.extension != null) {
            p.extension = model.extension;
        }
        if (model.gender != null) {
            p.gender = model.gender;
        }
        if (model.dob != null) {
            p.dob = model.dob;
        }
        if (model.city != null) {
            p.city = model.city;
        }
        p.ver++;
        handler.onSuccess(null);
    }

    @Override
    public void queryAll(RequestHandler<List<AliasModel>> handler) {
        handler.onSuccess(new ArrayList<AliasModel>(mServer.caller().aliases.values()));
    }

    @Override
    public void update(AliasModel model, RequestHandler<AliasModel> handler) {
        if (model.openId == null || mServer.existing(model.openId) == null) {
            ImServer.refuse(handler, "404", "no user " + model.openId);
            return;
        }
        AliasModel alias = new AliasModel();
        alias.openId = model.openId;
        alias.alias = model.alias;
        alias.pinyin = model.alias;
        Account caller = mServer.caller();
        caller.aliases.put(alias.openId, alias);
        caller.appendSync(2501, alias, true);
        handler.onSuccess(alias);
    }
}
