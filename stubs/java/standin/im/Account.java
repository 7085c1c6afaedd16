// Part of the stand-in IM server (standin.im.ImServer): the state of one account.
package standin.im;

import com.alibaba.wukong.idl.im.models.CloudSettingModel;
import com.alibaba.wukong.idl.sync.models.SyncDataModel;
import com.alibaba.wukong.idl.sync.models.SyncExtraTypeModel;
import com.alibaba.wukong.idl.sync.models.SyncInfoModel;
import com.alibaba.wukong.idl.sync.models.SyncPushModel;
import com.alibaba.wukong.idl.sync.models.SyncPushPackageModel;
import com.alibaba.wukong.idl.user.models.AliasModel;
import com.alibaba.wukong.idl.user.models.ProfileModel;
import com.laiwang.pack.common.MarshalCodec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One user: profile, sign-in secrets, aliases given to others, cloud settings with their version, and
 * the sync log (seq 1, 2, ... each with a server-wide pts and a time) the client catches up from.
 */
public final class Account {
    public final long openId;
    final ProfileModel profile = new ProfileModel();
    String domain;
    String secretToken;
    String password;
    final Map<Long, AliasModel> aliases = new LinkedHashMap<Long, AliasModel>();
    final Map<String, CloudSettingModel> settings = new LinkedHashMap<String, CloudSettingModel>();
    long settingVersion;
    final List<SyncPushPackageModel> syncLog = new ArrayList<SyncPushPackageModel>();
    long ackedSeq;
    Integer appStatus;
    private final ImServer mServer;

    Account(long openId, ImServer server) {
        this.openId = openId;
        mServer = server;
        profile.openId = openId;
        profile.ver = 1L;
        profile.isActive = true;
    }

    /** The server (or the user on another device) changes the profile. */
    public Account profile(String nick, String mobile) {
        synchronized (mServer) {
            profile.nick = nick;
            profile.nickPinyin = nick;
            profile.mobile = mobile;
            profile.ver++;
        }
        return this;
    }

    /** A copy of the profile as the server keeps it. */
    public ProfileModel profile() {
        synchronized (mServer) {
            return (ProfileModel) MarshalCodec.decode(MarshalCodec.encode(profile), ProfileModel.class);
        }
    }

    public String alias(long openId) {
        synchronized (mServer) {
            AliasModel m = aliases.get(openId);
            return m == null ? null : m.alias;
        }
    }

    public Integer appStatus() {
        synchronized (mServer) {
            return appStatus;
        }
    }

    public long ackedSeq() {
        synchronized (mServer) {
            return ackedSeq;
        }
    }

    public String setting(String module, String key) {
        synchronized (mServer) {
            CloudSettingModel m = settings.get(module + "/" + key);
            return m == null ? null : m.settingValue;
        }
    }

    void putSetting(CloudSettingModel model) {
        model.openId = openId;
        model.domainId = domain;
        model.version = ++settingVersion;
        settings.put(model.moduleName + "/" + model.key, model);
    }

    /** Appends one item to the sync log and pushes it ("sync", type 0) unless told not to. */
    ImServer.Ack appendSync(int objectType, Object model, boolean push) {
        SyncDataModel data = new SyncDataModel();
        data.objectType = objectType;
        data.data = MarshalCodec.encode(model);
        SyncPushPackageModel item = new SyncPushPackageModel();
        item.startSeq = item.endSeq = (long) syncLog.size() + 1;
        item.maxPts = mServer.tick();
        item.timestamp = System.currentTimeMillis();
        item.hasMore = false;
        item.data = new ArrayList<SyncDataModel>();
        item.data.add(data);
        syncLog.add(item);
        if (!push) {
            return null;
        }
        SyncPushModel pushModel = new SyncPushModel();
        pushModel.syncExtraType = new SyncExtraTypeModel();
        pushModel.syncExtraType.type = 0;
        pushModel.syncPushPackage = item;
        return mServer.push(this, "sync", pushModel);
    }

    /** Up to max items after seq; level with the client (start = end = seq) when there are none. */
    SyncPushPackageModel diff(long seq, int max) {
        SyncPushPackageModel pack = new SyncPushPackageModel();
        pack.data = new ArrayList<SyncDataModel>();
        pack.hasMore = false;
        if (seq >= syncLog.size()) {
            SyncInfoModel now = state();
            pack.startSeq = pack.endSeq = now.seq;
            pack.maxPts = now.pts;
            pack.timestamp = now.time;
            return pack;
        }
        int end = (int) Math.min(syncLog.size(), seq + max);
        for (int i = (int) seq; i < end; i++) {
            pack.data.addAll(syncLog.get(i).data);
        }
        SyncPushPackageModel last = syncLog.get(end - 1);
        pack.startSeq = seq + 1;
        pack.endSeq = (long) end;
        pack.maxPts = last.maxPts;
        pack.timestamp = last.timestamp;
        pack.hasMore = end < syncLog.size();
        return pack;
    }

    SyncInfoModel state() {
        SyncInfoModel info = new SyncInfoModel();
        info.seq = (long) syncLog.size();
        info.pts = syncLog.isEmpty() ? 0L : syncLog.get(syncLog.size() - 1).maxPts;
        info.time = syncLog.isEmpty() ? 0L : syncLog.get(syncLog.size() - 1).timestamp;
        return info;
    }
}
