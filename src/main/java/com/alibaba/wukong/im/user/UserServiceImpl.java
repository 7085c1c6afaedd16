/*
 * Implements the user service: profile updates, user lookups by openId or mobile number, alias
 * edits, and user-listener registration. Each public method first validates its arguments and
 * checks login through RequestHelper, reporting failures through CallbackUtils. It then starts an
 * RpcTask on the executor from mIMContext. The task's execute either answers straight from
 * IMService's user cache or calls the user RPC with the task's handler. Its postProcess writes a
 * successful result back into the cache, and can replace the result, before the RpcResult is
 * returned to the task.
 */
package com.alibaba.wukong.im.user;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.WKConstants.ErrorCode;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.idl.user.models.AliasModel;
import com.alibaba.wukong.idl.user.models.ProfileModel;
import com.alibaba.wukong.im.IMConstants;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.ImContext;
import com.alibaba.wukong.im.MediaUploadListener;
import com.alibaba.wukong.im.MediaUploader;
import com.alibaba.wukong.im.RequestHelper;
import com.alibaba.wukong.im.RpcTask;
import com.alibaba.wukong.im.TraceLogger;
import com.alibaba.wukong.im.TraceWrapper;
import com.alibaba.wukong.im.User;
import com.alibaba.wukong.im.UserListener;
import com.alibaba.wukong.im.UserRecord;
import com.alibaba.wukong.im.UserService;
import com.alibaba.wukong.im.base.IMService;
import com.alibaba.wukong.im.utils.Utils;
import com.laiwang.protocol.media.MediaIdEncodingException;
import com.laiwang.protocol.media.MediaIdManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Class for <code>UserService</code> interface
 */
@Singleton
public class UserServiceImpl implements UserService {

    /**
     * Supplies the current uid, the executor every RpcTask runs on, and the login state checked
     * before each request. The companion Dagger adapter assigns it directly, so it is null until
     * injection has run.
     */
    @Inject
    protected ImContext mIMContext;

    /**
     * Rejects an empty avatar before the login check. A local path is uploaded first and the
     * resulting media id is sent as the avatar; any other string is sent to the server as is.
     */
    @Override
    public void updateAvatar(Callback<Void> callback, String avatar) {
        if (TextUtils.isEmpty(avatar)) {
            CallbackUtils.onException(callback, ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_DESC_PARAMS + " invalid avatar");
            return;
        }

        if (!RequestHelper.checkLogin(callback, mIMContext)) {
            return;
        }

        // Created outside the task so that execute and postProcess share one instance; postProcess
        // reads model.avatar, which for an upload is the converted URL rather than the caller's
        // string.
        final ProfileModel model = new ProfileModel();
        model.openId = mIMContext.getUid();

        new RpcTask<Void, Void>(callback, true, mIMContext.getExecutor()) {

            @Override
            public void execute(Void param, final Callback<Void> rpcHandler) {
                // Local files go through MediaUploader; the profile RPC is issued only from
                // onUploadSuccess, so rpcHandler is not called while the upload is still running.
                if (Utils.isLocalUrl(avatar)) {
                    MediaUploader.getInstance().upload(
                            avatar, new MediaUploadListener() {
                                @Override
                                public void onUploadProgress(String requestId, int totalSize, int uploadSize, final int progress) {
                                    // Upload progress is posted to the caller's callback on the UI
                                    // thread; requestId and the byte counts are not passed on.
                                    if (callback != null) {
                                        CallbackUtils.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.onProgress(null, progress);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onUploadSuccess(String requestId, String mediaId) {
                                    try {
                                        // The media id is turned into an HTTP URL before it is
                                        // stored, so the server and, on success, the cache both
                                        // get the URL form.
                                        model.avatar = MediaIdManager.transferToHttpUrl(mediaId);
                                        IMService.getInstance().getUserRpc().updateProfile(model, rpcHandler);
                                    } catch (MediaIdEncodingException e) {
                                        Log.e("UserService", "Transfer mediaid to url failed");
                                        e.printStackTrace();
                                        // A failed conversion is reported with the same
                                        // upload-failed code as an upload error, and no profile
                                        // RPC is made.
                                        CallbackUtils.onException(callback, IMConstants.ErrorCode.ERR_CODE_UPLOADFAILED, e.getMessage());
                                    }
                                }

                                @Override
                                public void onUploadFailed(String requestId, int errorCode, String errorDesc) {
                                    CallbackUtils.onException(callback,
                                            IMConstants.ErrorCode.ERR_CODE_UPLOADFAILED, errorDesc);
                                }
                            }
                    );
                } else {
                    model.avatar = avatar;
                    IMService.getInstance().getUserRpc().updateProfile(model, rpcHandler);
                }
            }

            @Override
            public RpcResult postProcess(RpcResult rpcResult) {
                // The cache is touched only after the server accepts the change, so a failed RPC
                // leaves the cached avatar as it was.
                if (rpcResult.success) {
                    IMService.getInstance().getUserCache().updateAvatar(model.openId, model.avatar);
                }
                return rpcResult;
            }

        }.start();
    }

    /**
     * Sends a profile model that carries only openId and nick; empty nicknames are rejected before
     * the login check.
     */
    @Override
    public void updateNickname(Callback<Void> callback, final String nickName) {
        if (TextUtils.isEmpty(nickName)) {
            CallbackUtils.onException(callback, ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_DESC_PARAMS + " invalid nickname");
            return;
        }

        if (!RequestHelper.checkLogin(callback, mIMContext)) {
            return;
        }

        new RpcTask<Void, Void>(callback, true, mIMContext.getExecutor()) {

            @Override
            public void execute(Void param, Callback<Void> rpcHandler) {
                ProfileModel model = new ProfileModel();
                model.openId = mIMContext.getUid();
                model.nick = nickName;

                IMService.getInstance().getUserRpc().updateProfile(model, rpcHandler);
            }

            @Override
            public RpcResult postProcess(RpcResult rpcResult) {
                if (rpcResult.success) {
                    // The cache key is re-read from mIMContext at completion time rather than
                    // taken from a model.
                    IMService.getInstance().getUserCache().updateNickname(mIMContext.getUid(), nickName);

                    //同时需要将 AuthService 里的 nickname 更新
                    AuthService authService = IMEngine.getIMService(AuthService.class);
                    authService.setNickname(nickName);
                }
                return rpcResult;
            }

        }.start();
    }

    /**
     * Same pattern as updateNickname, but for the remark field, and the auth service is not
     * touched.
     */
    @Override
    public void updateRemark(Callback<Void> callback, final String remark) {
        if (TextUtils.isEmpty(remark)) {
            CallbackUtils.onException(callback, ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_DESC_PARAMS + " invalid remark");
            return;
        }

        if (!RequestHelper.checkLogin(callback, mIMContext)) {
            return;
        }

        new RpcTask<Void, Void>(callback, true, mIMContext.getExecutor()) {

            @Override
            public void execute(Void param, Callback<Void> rpcHandler) {
                ProfileModel model = new ProfileModel();
                model.openId = mIMContext.getUid();
                model.remark = remark;
                IMService.getInstance().getUserRpc().updateProfile(model, rpcHandler);
            }

            @Override
            public RpcResult postProcess(RpcResult rpcResult) {
                if (rpcResult.success) {
                    IMService.getInstance().getUserCache().updateRemark(mIMContext.getUid(), remark);
                }
                return rpcResult;
            }

       }.start();
    }

    /**
     * The server receives the whole extension map, not the single pair. For example, cached {a:1}
     * plus key b and value 2 is sent as the JSON of {a:1,b:2}.
     */
    @Override
    public void updateExtension(Callback<Void> callback, final String key, final String value) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            CallbackUtils.onException(callback, ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_DESC_PARAMS + " param is null");
            return;
        }

        if (!RequestHelper.checkLogin(callback, mIMContext)) {
            return;
        }

        new RpcTask<Void, Void>(callback, true, mIMContext.getExecutor()) {

            @Override
            public void execute(Void param, Callback<Void> rpcHandler) {
                // Starts from a fresh map, so the cached extension map itself is not modified
                // here.
                Map<String, String> ext = new HashMap<String, String>();

                UserRecord user = IMService.getInstance().getUserCache().getUser(mIMContext.getUid());
                if (user != null && user.mExtension != null) {
                    ext.putAll(user.mExtension);
                }
                // the new value overrides the cached one
                ext.put(key, value);
                ProfileModel model = new ProfileModel();
                model.openId = mIMContext.getUid();
                model.extension = Utils.toJson(ext);
                // The limit applies to the serialised JSON string of the merged map, cached
                // entries included. A small new pair can still be rejected if the existing
                // extension is already near 4098 characters.
                if (model.extension.length() > 4098) {
                    //超出长度返回错误，不直接丢弃
                    CallbackUtils.onException(callback, ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_DESC_PARAMS + " extension out of size!");
                }else{
                    IMService.getInstance().getUserRpc().updateProfile(model, rpcHandler);
                }

            }

            @Override
            public RpcResult postProcess(RpcResult rpcResult) {
                 if (rpcResult.success) {
                    // After success the cache gets only the one key/value pair; the merged map
                    // built in execute is not reused.
                    IMService.getInstance().getUserCache().setExtension(mIMContext.getUid(), key, value);
                }
                return rpcResult;
            }

        }.start();
    }

    /**
     * Bulk variant. Every entry of the argument overrides the cached entry with the same key, and
     * the same 4098-character JSON limit applies to the merged result.
     */
    @Override
    public void updateExtension(Callback<Void> callback, final Map<String, String> extension) {
        if (extension == null || extension.isEmpty()) {
            CallbackUtils.onException(callback, ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_DESC_PARAMS + " invalid param");
            return;
        }

        if (!RequestHelper.checkLogin(callback, mIMContext)) {
            return;
        }

        new RpcTask<Void, Void>(callback, true, mIMContext.getExecutor()) {

            @Override
            public void execute(Void param, Callback<Void> rpcHandler) {
                Map<String, String> ext = new HashMap<String, String>();
                // If the user has no cache record, or the record has no extension map, only the
                // caller's entries are sent.
                UserRecord user = IMService.getInstance().getUserCache().getUser(mIMContext.getUid());
                if (user != null && user.mExtension != null) {
                    ext.putAll(user.mExtension);
                }
                // the new values override the cached ones
                ext.putAll(extension);
                ProfileModel model = new ProfileModel();
                model.openId = mIMContext.getUid();
                model.extension = Utils.toJson(ext);
                if (model.extension.length() > 4098) {
                    //超出长度返回错误，不直接丢弃
                    CallbackUtils.onException(callback, ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_DESC_PARAMS + " extension out of size!");
                }else{
                    IMService.getInstance().getUserRpc().updateProfile(model, rpcHandler);
                }
            }

            @Override
            public RpcResult postProcess(RpcResult rpcResult) {
                if (rpcResult.success) {
                    // The cache merges just the caller's entries, mirroring the merge done in
                    // execute.
                    IMService.getInstance().getUserCache().mergeExtension(mIMContext.getUid(), extension);
                }
                return rpcResult;
            }

        }.start();
    }

    /**
     * Rejected only when both values are empty, so one of them may be null or empty and is still
     * placed in the model as given.
     */
    @Override
    public void updateNickAndAvatar(Callback<Void> callback, final String nickname, final String avatar) {
        if (TextUtils.isEmpty(nickname) && TextUtils.isEmpty(avatar)) {
            CallbackUtils.onException(callback, ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_DESC_PARAMS + " params are null");
            return;
        }

        if (!RequestHelper.checkLogin(callback, mIMContext)) {
            return;
        }

        new RpcTask<Void, Void>(callback, true, mIMContext.getExecutor()) {

            @Override
            public void execute(Void param, Callback<Void> rpcHandler) {
                ProfileModel model = new ProfileModel();
                model.openId = mIMContext.getUid();
                // Both fields are always set, even when one is empty.
                model.nick = nickname;
                model.avatar = avatar;

                IMService.getInstance().getUserRpc().updateProfile(model, rpcHandler);
            }

            @Override
            public RpcResult postProcess(RpcResult rpcResult) {
                if (rpcResult.success) {
                    // Both cache updates run with the caller's values, including an empty one.
                    IMService.getInstance().getUserCache().updateNickname(mIMContext.getUid(), nickname);
                    IMService.getInstance().getUserCache().updateAvatar(mIMContext.getUid(), avatar);
                }
                return rpcResult;
            }

        }.start();
    }

    /**
     * Has no argument validation. Every null argument is left unset in the model, so a call with
     * all nulls still sends a model carrying only openId.
     */
    @Override
    public void updateProfile(Callback<Void> callback, final User.Gender gender, final Long birthday, final String nickname, final String remark, final String city) {

        if (!RequestHelper.checkLogin(callback, mIMContext)) {
            return;
        }

        new RpcTask<Void, Void>(callback, true, mIMContext.getExecutor()) {

            @Override
            public void execute(Void param, Callback<Void> rpcHandler) {
                ProfileModel model = new ProfileModel();
                model.openId = mIMContext.getUid();
                // The enum is converted with typeValue() because the model field holds the wire
                // value, not the enum.
                if (gender != null) {
                    model.gender = gender.typeValue();
                }
                if (birthday != null) {
                    model.dob = birthday;
                }
                if (nickname != null) {
                    model.nick = nickname;
                }
                if (remark != null) {
                    model.remark = remark;
                }
                if (city != null) {
                    model.city = city;
                }

                IMService.getInstance().getUserRpc().updateProfile(model, rpcHandler);
            }

            @Override
            public RpcResult postProcess(RpcResult rpcResult) {
                if (rpcResult.success) {
                    // Passes the same possibly-null values to the cache.
                    IMService.getInstance().getUserCache().updateProfile(mIMContext.getUid(), gender, birthday, nickname, remark, city);
                }
                return rpcResult;
            }

        }.start();
    }

    /**
     * Cache-first lookup. A cached record with version() > 0 is returned without a network call; a
     * missing record or one with version 0 triggers getUserByOpenId.
     */
    @Override
    public void getUser(Callback<User> callback, final Long openId) {
        if (openId == null || openId <= 0) {
            CallbackUtils.onException(callback, ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_DESC_PARAMS + " invalid openId");
            return;
        }

        if (!RequestHelper.checkLogin(callback, mIMContext)) {
            return;
        }

        new RpcTask<Void, UserRecord>(callback, true, mIMContext.getExecutor()) {

            @Override
            public void execute(Void param, Callback<UserRecord> rpcHandler) {
                TraceWrapper trace = null;
                try {
                    trace = TraceLogger.createTrace("[TAG] getUser onExecuteRpc");
                    UserRecord user = IMService.getInstance().getUserCache().getUser(openId);
                    // When the user flag is off, the cached record is returned without any RPC,
                    // even if it is null or has version 0.
                    if (!IMConstants.USER_AVAILABLE) {
                        trace.info("[API] return from local without profile");
                        CallbackUtils.onSuccess(callback, user);
                    } else if (user != null && user.version() > 0) {
                        trace.info("[API] return from local with profile");
                        CallbackUtils.onSuccess(callback, user);
                    } else {
                        trace.info("[API] rpc get");
                        IMService.getInstance().getUserRpc().getUserByOpenId(openId, rpcHandler);
                    }
                } finally {
                    TraceLogger.endTrace(trace);
                }
            }

            @Override
            public RpcResult postProcess(RpcResult rpcResult) {
                TraceWrapper trace = null;
                try {
                    trace = TraceLogger.createTrace("[TAG] getUser onAfterRpc");
                    if (rpcResult.success && rpcResult.result != null) {
                        // The fetched record is stored first and then read back by openId, so the
                        // caller receives the cache's copy rather than the raw RPC object.
                        IMService.getInstance().getUserCache().addUser(rpcResult.result);
                        rpcResult.result = IMService.getInstance().getUserCache().getUser(openId);
                        trace.info("[API] rpc result:" + rpcResult.result.alias());
                    }
                } finally {
                    TraceLogger.endTrace(trace);
                }
                return rpcResult;
            }
        }.start();
    }

    /**
     * Returns cached records with version() > 0 and fetches only the missing ids. For example, a
     * request for [1,2,3] with 1 and 3 cached fetches [2].
     */
    @Override
    public void listUsers(Callback<List<User>> callback, List<Long> openIds) {
        if (openIds == null || openIds.isEmpty()) {
            CallbackUtils.onException(callback, ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_DESC_PARAMS + " openIds is empty");
            return;
        }

        if (!RequestHelper.checkLogin(callback, mIMContext)) {
            return;
        }

        // A private copy is needed because ids found locally are removed from it; the caller's
        // list is not changed.
        final List<Long> openIdsCopy = new ArrayList<Long>(openIds);
        final List<UserRecord> users = new ArrayList<UserRecord>();

        new RpcTask<Void, List<UserRecord>>(new RequestHelper.ListCallbackAdapter<UserRecord>(callback),
                true, mIMContext.getExecutor()){

            @Override
            public void execute(Void params, Callback<List<UserRecord>> rpcHandler) {
                TraceWrapper trace = null;
                try {
                    trace = TraceLogger.createTrace("[TAG] listUsers onExecuteRpc");
                    List<UserRecord> localList = IMService.getInstance().getUserCache().getUsers(openIdsCopy);
                    ArrayList<User> allLocalList = new ArrayList<User>();
                    // Taken before any removal, so it records the original request size used by
                    // the all-cached check below.
                    int reqSize = openIdsCopy.size();

                    if (!IMConstants.USER_AVAILABLE) {
                        allLocalList.addAll(localList);
                        CallbackUtils.onSuccess(callback, allLocalList);
                        trace.info("[API] return local data without profile:openid size="
                                + reqSize + " data size=" + allLocalList.size());
                    } else {
                        // A null entry or a version-0 record stays in openIdsCopy and is fetched.
                        for (UserRecord user : localList) {
                            if (user != null && user.version() > 0) {
                                users.add(user);
                                // Long.valueOf boxes the id, so the element equal to it is removed
                                // from openIdsCopy, not an element at that position.
                                openIdsCopy.remove(Long.valueOf(user.openId()));
                            }
                        }
                        // Compares found records with the original count. In the example, 2 found
                        // against 3 requested sends [2] to getUsersByOpenIds.
                        if (users.size() == reqSize) {
                            allLocalList.addAll(users);
                            CallbackUtils.onSuccess(callback, allLocalList);
                            trace.info("[API] return local data with profile:openid size=" + reqSize + " data size=" + allLocalList.size());
                        } else {
                            trace.info("[API] rpc get");
                            IMService.getInstance().getUserRpc().getUsersByOpenIds(openIdsCopy, rpcHandler);
                        }
                    }
                } finally {
                    TraceLogger.endTrace(trace);
                }
            }

            @Override
            public RpcResult postProcess(RpcResult rpcResult) {
                TraceWrapper trace = null;
                try {
                    trace = TraceLogger.createTrace("[TAG] listUsers onAfterRpc");
                    if (rpcResult.success) {
                        IMService.getInstance().getUserCache().addUsers(rpcResult.result);
                        // Reads back with the original openIds, not openIdsCopy, so locally found
                        // and fetched users are returned together. In the example that is users 1,
                        // 2 and 3.
                        rpcResult.result = IMService.getInstance().getUserCache().getUsers(openIds);
                        trace.info("[API] rpc suc:" + rpcResult.result.size());
                    } else {
                        trace.error("[API] rpc err.local size:" + users.size());
                        // On RPC failure any users already found locally are returned as a
                        // success; with none, the failure passes through.
                        if (!users.isEmpty()) {
                            rpcResult.success = true;
                            rpcResult.result = users;
                        }
                    }
                } finally {
                    TraceLogger.endTrace(trace);
                }
                return rpcResult;
            }

        }.start();
    }

    /**
     * Any cached record for the mobile number is returned as is, with no version check, unlike the
     * openId lookup.
     */
    @Override
    public void getUser(Callback<User> callback, final String mobile) {
        if (TextUtils.isEmpty(mobile)) {
            CallbackUtils.onException(callback, ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_DESC_PARAMS + " invalid mobile");
            return;
        }

        if (!RequestHelper.checkLogin(callback, mIMContext)) {
            return;
        }

        new RpcTask<Void, UserRecord>(callback, true, mIMContext.getExecutor()) {

            @Override
            public void execute(Void param, Callback<UserRecord> rpcHandler) {
                // Only when the cache has no match is the server queried; postProcess then stores
                // the result.
                UserRecord user = IMService.getInstance().getUserCache().queryUserByMobile(mobile);
                if (user != null) {
                    CallbackUtils.onSuccess(callback, user);
                } else {
                    IMService.getInstance().getUserRpc().getUserByMobile(mobile, rpcHandler);
                }
            }

            @Override
            public RpcResult postProcess(RpcResult rpcResult) {
                if (rpcResult.success && rpcResult.result != null) {
                    IMService.getInstance().getUserCache().addUser(rpcResult.result);
                }
                return rpcResult;
            }

        }.start();
    }

    /**
     * Cache-first batch lookup by mobile number. isCreateNew is only forwarded to
     * getUsersByMobiles for the numbers not found locally.
     */
    @Override
    public void listUsers(Callback<List<User>> callback, List<String> mobiles, final boolean isCreateNew) {
        if (mobiles == null || mobiles.isEmpty()) {
            CallbackUtils.onException(callback, ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_DESC_PARAMS + " mobiles is empty");
            return;
        }

        if (!RequestHelper.checkLogin(callback, mIMContext)) {
            return;
        }

        // Copied because numbers found in the cache are removed before the RPC; the caller's list
        // stays intact.
        final List<String> mobilesCopy = new ArrayList<String>(mobiles);
        final List<UserRecord> users = new ArrayList<UserRecord>();
        new RpcTask<Void, List<UserRecord>>(new RequestHelper.ListCallbackAdapter<UserRecord>(callback),
                true, mIMContext.getExecutor()){

            @Override
            public void execute(Void params, Callback<List<UserRecord>> rpcHandler) {
                List<UserRecord> localList = IMService.getInstance().getUserCache().queryUsersByMobiles(mobilesCopy);
                // A full local hit needs as many cached records as requested numbers. For example,
                // ["a","b","c"] with only "a" cached goes to the server with ["b","c"].
                if (localList != null && localList.size() == mobilesCopy.size()) {
                    ArrayList<User> allLocalList = new ArrayList<User>();
                    allLocalList.addAll(localList);
                    CallbackUtils.onSuccess(callback, allLocalList);
                } else {
                    if (localList != null) {
                        users.addAll(localList);
                        for (User user : localList) {
                            // Removes by each cached user's mobile() value, so only numbers
                            // missing from the cache are requested.
                            mobilesCopy.remove(user.mobile());
                        }
                    }
                    IMService.getInstance().getUserRpc().getUsersByMobiles(mobilesCopy, isCreateNew, rpcHandler);
                }
            }

            @Override
            public RpcResult postProcess(RpcResult rpcResult) {
                 // Server results are cached, then the locally found users are appended. The final
                 // list holds fetched users first and cached ones after them.
                 if (rpcResult.success) {
                    IMService.getInstance().getUserCache().addUsers(rpcResult.result);
                    rpcResult.result.addAll(users);
                } else if (!users.isEmpty()) {
                    rpcResult.success = true;
                    rpcResult.result = users;
                }
                return rpcResult;
            }

        }.start();
    }

    /**
     * Validates before the login check: openId must be positive, and alias may be null but no
     * longer than 256 characters. The outer trace is ended in the finally block on every return
     * path, including the early ones.
     */
    @Override
    public void updateAlias(Callback<User> callback, final long openId, final String alias){
       TraceWrapper trace = null;
       try {
          trace = TraceLogger.createTrace("[TAG] uptAlias start");
          if (openId <= 0) {
             CallbackUtils
                     .onException(callback, ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_DESC_PARAMS + " unavailable openId");
             trace.error("[API] openId=" + openId);
             return;
          }
          // A null alias passes this check and is sent as is in the AliasModel.
          if (alias != null && alias.length() > 256) {
             CallbackUtils
                     .onException(callback, ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_DESC_PARAMS + " alias too long");
             trace.error("[API] alias len=" + alias.length());
             return;
          }

          if (!RequestHelper.checkLogin(callback, mIMContext)) {
             return;
          }
          new RpcTask<Void, User>(callback, true, mIMContext.getExecutor()) {

             @Override
             public void execute(Void param, Callback<User> rpcHandler) {
                TraceWrapper trace = null;
                try {
                   trace = TraceLogger.createTrace("[TAG] uptAlias onExecuteRpc");
                   User user = IMService.getInstance().getUserCache().getUser(openId);
                   // With && binding tighter than ||, the cache short-circuit needs a cached user
                   // whose alias equals the new one, or both aliases null; only then is the cached
                   // user returned and no RPC made.
                   if (user != null
                           && (alias != null && alias.equals(user.alias()) || (alias == null && user
                                   .alias() == null))) {
                      trace.info("[API] return from local");
                      CallbackUtils.onSuccess(callback, user);
                   } else {
                      AliasModel model = new AliasModel();
                      model.openId = openId;
                      model.alias = alias;
                      trace.info("[API] rpc upd");
                      IMService.getInstance().getUserRpc().updateAlias(model, rpcHandler);
                   }
                } finally {
                   TraceLogger.endTrace(trace);
                }
             }

             @Override
             public RpcResult postProcess(RpcResult rpcResult) {
                TraceWrapper trace = null;
                try {
                   trace = TraceLogger.createTrace("[TAG] uptAlias onAfterRpc");
                   if (rpcResult.success) {
                      User user = rpcResult.result;
                      // The pinyin comes from the server's user when there is one, otherwise null.
                      // The returned result is replaced with the cache record only if the cache
                      // reports that it applied the update.
                      boolean ret = IMService.getInstance().getUserCache()
                              .updateAlias(openId, alias, user == null ? null : user.aliasPinyin());
                      if (ret) {
                         rpcResult.result = IMService.getInstance().getUserCache().getUser(openId);
                         trace.info("[API] cache upd ok:" + rpcResult.result.alias());
                      }
                   }

                } finally {
                   TraceLogger.endTrace(trace);
                }

                return rpcResult;
             }

          }.start();
       } finally {
          TraceLogger.endTrace(trace);
       }
    }

    /**
     * Always calls the server for every alias, without a cache check. On success the result list
     * is replaced by what the cache returns after merging.
     */
    @Override
    public void fetchUserAllAlias(Callback<List<User>> callback) {
       TraceWrapper trace = null;
       try {
          trace = TraceLogger.createTrace("[TAG] fetch Alias start");
          trace.info("[API] fetch Alias start");
          if (!RequestHelper.checkLogin(callback, mIMContext)) {
             return;
          }
          new RpcTask<Void, List<User>>(callback, true, mIMContext.getExecutor()) {

             @Override
             public void execute(Void param, Callback<List<User>> rpcHandler) {
                TraceWrapper trace = null;
                try {
                   trace = TraceLogger.createTrace("[TAG] fetch Alias onExecuteRpc");
                   trace.info("[API] fetch Alias onExecuteRpc");
                   IMService.getInstance().getUserRpc().getAllAliases(rpcHandler);
                } finally {
                   TraceLogger.endTrace(trace);
                }
             }

             @Override
             public RpcResult postProcess(RpcResult rpcResult) {
                TraceWrapper trace = null;
                try {
                   trace = TraceLogger.createTrace("[TAG] fetch Alias onAfterRpc");
                   if (rpcResult.success) {
                      // The caller gets the cache's merged list, which may be null; the trace logs
                      // 0 in that case.
                      rpcResult.result = IMService.getInstance().getUserCache()
                              .mergeAliasUsers(rpcResult.result);
                      trace.info("[API] fetch Alias result:"
                              + (rpcResult.result == null ? 0 : rpcResult.result.size()));

                   }
                } finally {
                   TraceLogger.endTrace(trace);
                }
                return rpcResult;
             }

          }.start();
       } finally {
          TraceLogger.endTrace(trace);
       }
    }


    /**
     * Both listener methods just forward to IMService's user event poster, which holds the
     * registrations.
     */
    @Override
    public void addUserListener(UserListener listener) {
        IMService.getInstance().getUserEventPoster().addListener(listener);
    }

    @Override
    public void removeUserListener(final UserListener listener) {
        IMService.getInstance().getUserEventPoster().removeListener(listener);
    }

}
