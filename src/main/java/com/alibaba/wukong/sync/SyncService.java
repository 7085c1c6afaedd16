/*
 * Keeps the local sync position (pts, seq, time) in memory and under per-account SharedPreferences
 * keys, and uses it to decide how each pushed package is handled. processPackage applies a package
 * that continues the local seq: processData hands each payload to the SyncReceiveHandler
 * registered for its objectType, then the package's end position is stored. A gap starts
 * getDifference, which pages through server differences until hasMore is false and then acks.
 * getStateAndDiff first fetches and saves the server state, then diffs from it. A failed diff is
 * retried once after three seconds.
 */
package com.alibaba.wukong.sync;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.WKConstants.ErrorCode;
import com.alibaba.wukong.idl.sync.models.SyncDataModel;
import com.alibaba.wukong.idl.sync.models.SyncPushPackageModel;
import com.alibaba.wukong.im.AckHelper;
import com.alibaba.wukong.im.ImContext;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.sync.impl.SyncEventPoster;
import com.alibaba.wukong.im.SyncInfo;
import com.alibaba.wukong.im.TraceLogger;
import com.alibaba.wukong.im.TraceWrapper;
import com.alibaba.wukong.im.User;
import com.alibaba.wukong.im.UserService;
import com.alibaba.wukong.im.base.IMService;
import com.alibaba.wukong.im.utils.Utils;
import com.alibaba.wukong.sync.impl.SyncRpc;
import com.laiwang.idl.client.push.ReceiverMessageHandler;
import com.laiwang.pack.common.CastFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * SyncService, this service is used for maintenance synchronization number,
 * and the synchronization packet processing service, with localSeq,endSeq,
 * maxPts three fields determined whether the synchronization is required
 */
@Singleton
public class SyncService {

    private static final String TAG = SyncService.class.getSimpleName();
    /**
     * Handlers keyed by data type and filled by registerHandler. The array is static, so it is
     * shared by all instances and survives reset.
     */
    private static final SparseArray<SyncReceiveHandler<Object>> mHandlers
            = new SparseArray<SyncReceiveHandler<Object>>();

    @Inject
    protected dagger.Lazy<SyncRpc> mSyncRpc;
    @Inject
    protected ImContext mIMContext;
    @Inject
    protected dagger.Lazy<SyncEventPoster> mSyncEventPoster;

    /**
     * Cached position. It stays null until getSyncInfo loads it or updateSyncInfo stores one, and
     * reset clears it.
     */
    private SyncInfo mSyncInfo = null;
    /**
     * Created lazily because the key names depend on the injected mIMContext uid and domain.
     */
    private SharedPrefKey mPrefKey = null;
    /**
     * Bound to the main looper; it is used only to delay the diff retry.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Value 1 means no retry has been spent since the last resetAndAckDiff or reset;
     * tryGetDiffAgain allows one delayed retry.
     */
    private AtomicInteger mTryTimes = new AtomicInteger(1);
    /**
     * Set when a diff request starts; cleared only by resetAndAckDiff or reset.
     */
    private boolean mIsDiffing = false;

    public void addSyncEventListener(SyncEventListener listener) {
        // Calling get on the Lazy creates the SyncEventPoster on first use.
        mSyncEventPoster.get().addListener(listener);
    }

    public void removeSyncEventListener(SyncEventListener listener) {
        mSyncEventPoster.get().removeListener(listener);
    }

    /**
     * 注册监听事件
     */
    public void registerSyncEventListener() {
        // Each call adds another listener. The listener ignores onTooLong; on onTooLong2 it
        // fetches all user aliases and only logs the outcome.
        addSyncEventListener(new SyncEventListener() {
            @Override
            public void onTooLong() {}

            @Override
            public void onTooLong2() {
                UserService userService = IMEngine.getIMService(UserService.class);
                userService.fetchUserAllAlias(new Callback<List<User>>() {
                    @Override
                    public void onException(String code, String reason) {
                        TraceLogger.logError("[PUSH] SyncEvent",
                                "fetch fail in too long2");
                    }

                    @Override
                    public void onProgress(List<User> data, int progress) {

                    }

                    @Override
                    public void onSuccess(List<User> data) {
                        TraceLogger.logInfo("[PUSH] SyncEvent",
                                "fetch suc in too long2");
                    }
                });
            }
        });
    }

    /**
     * 获取服务端状态，保存后拉取difference
     */
    public void getStateAndDiff() {
        // Loads mSyncInfo first so the state request carries the stored position. The field is
        // passed and may still be null when no preferences are available.
        getSyncInfo();
        mSyncRpc.get().requestState(mSyncInfo, new Callback<SyncInfo>() {
            @Override
            public void onSuccess(SyncInfo newSync) {
                if (newSync != null) {
                    TraceLogger.logInfo("[TAG] getStateAndDiff success",
                            "[API] syncInfo " + newSync.pts + " "
                                    + newSync.seq + " " + newSync.time);
                    Log.v(TAG, "getState save syncInfo " + newSync.pts + " "
                            + newSync.seq + " " + newSync.time);
                    // The server state replaces the local position before the diff, so the diff
                    // starts from the server's seq.
                    updateSyncInfo(newSync);
                    getDifference(newSync);
                } else {
                    TraceLogger.logInfo("[TAG] getStateAndDiff success",
                            "[API] getState syncInfo null");
                }
            }

            @Override
            public void onProgress(SyncInfo data, int progress) {

            }

            @Override
            public void onException(String code, String reason) {
                TraceLogger.logError("[TAG] getStateAndDiff err",
                        "[API] getState err:" + code + " " + reason);
            }
        });
    }

    /**
     * 拿differnece，使用本地syncinfo
     */
    public void getDifference() {
        // Uses the cached or stored position; when preferences are unavailable this is null, and
        // the overload below only logs.
        SyncInfo localSyncInfo = getSyncInfo();
        getDifference(localSyncInfo);
    }

    /**
     * 拿differnece，使用指定syncinfo
     */
    private void getDifference(final SyncInfo syncinfo) {
        if (syncinfo == null) {
            TraceLogger.logError("[TAG] getDiff start", "[API] syncInfo null");
            return;
        }

        // Every path of this request ends in resetAndAckDiff, a retry through tryGetDiffAgain, or
        // another getDifference for the next page. This keeps the flag from staying set after a
        // run finishes.
        mIsDiffing = true;
        mSyncRpc.get().requestDiff(syncinfo, new Callback<SyncPushPackageModel>() {
            @Override
            public void onSuccess(final SyncPushPackageModel model) {
                TraceWrapper trace = null;
                try {
                    trace = TraceLogger.createTrace("[TAG] getDiff onSuccess");
                    // A null package has nothing to apply, so the position the request was made
                    // with is acked.
                    if (model == null) {
                        resetAndAckDiff(syncinfo);
                        trace.info("[API] data null. ackDiff");
                        return;
                    }

                    long startSeq = Utils.longValue(model.startSeq);
                    // Example: local seq 10 and startSeq 11 means the page follows directly and
                    // can be applied.
                    if (syncinfo.seq + 1 == startSeq) {
                        trace.info("[API] getDiff localSeq+1=startSeq");
                        processData(model, new Callback<Void>() {
                            @Override
                            public void onSuccess(Void d) {
                                TraceWrapper trace = null;
                                try {
                                    // The stored position becomes the page's maxPts, endSeq and
                                    // timestamp. Example: endSeq 20 makes the next page request
                                    // start from seq 20.
                                    SyncInfo newSync = getNewSyncInfo(model);
                                    updateSyncInfo(newSync);
                                    Log.v(TAG, "getDiff save syncInfo " + syncinfo.pts + " "
                                            + syncinfo.seq + " " + syncinfo.time);

                                    trace = TraceLogger.createTrace("[TAG] process data onSuccess");
                                    trace.info("[API] getDiff upd syncInfo "
                                            + newSync.pts + " " + newSync.seq + " " + newSync.time);

                                    // More pages are requested with the new position. The retry
                                    // counter is not reset between pages, so a retry spent on one
                                    // page is not available to the next.
                                    if (Utils.booleanValue(model.hasMore)) {
                                        trace.info("[API] getDiff again 4 more");
                                        getDifference(newSync);
                                    } else {
                                        trace.info("[API] process success. ackDiff");
                                        resetAndAckDiff(newSync);
                                    }

                                } finally {
                                    TraceLogger.endTrace(trace);
                                }
                            }

                            @Override
                            public void onProgress(Void data, int progress) {

                            }

                            @Override
                            public void onException(String code, String reason) {
                                TraceLogger.logError(
                                        "[TAG] getDiff process data err",
                                        "[API] process data err:" + code + " " + reason);
                                // Processing failed, so the retry reuses the position from before
                                // this page; nothing was stored for it.
                                tryGetDiffAgain(syncinfo);
                            }
                        });
                    } else if (syncinfo.seq == startSeq && startSeq == Utils.longValue(model.endSeq)
                            && !Utils.booleanValue(model.hasMore)) {
                        // The server is level with local state (startSeq == endSeq == local seq,
                        // no more pages).
                        trace.info("[API] ackDiff 4 localSeq=startSeq=endSeq");
                        resetAndAckDiff(syncinfo);
                    } else {
                        // Neither contiguous nor level: retried once, then given up and acked, so
                        // mIsDiffing is cleared either way.
                        trace.info("[API] getDiff seq mismatch startSeq=" + startSeq);
                        tryGetDiffAgain(syncinfo);
                    }
                } finally {
                    TraceLogger.endTrace(trace);
                }
            }

            @Override
            public void onProgress(SyncPushPackageModel data, int progress) {

            }

            @Override
            public void onException(String code, String reason) {
                TraceLogger.logError("[TAG] getDiff err",
                        "[API] getDiff err:" + code + " " + reason);
                // RPC failure: one delayed retry from the same position, then an ack at that
                // position.
                tryGetDiffAgain(syncinfo);
            }
        });
    }

    /**
     * 处理服务端推送的sync包，并根据seq决定是否拉取difference
     *
     * @param model 服务端push的sync实体
     */
    public void processPackage(final SyncPushPackageModel model, final ReceiverMessageHandler.AckCallback ack) {
        TraceWrapper trace = null;

        try {
            trace = TraceLogger.createTrace("[TAG] processPackage start");
            // Loaded before the checks; it is null only when preferences are unavailable.
            SyncInfo localSyncInfo = getSyncInfo();
            if (model == null) {
                AckHelper.acknowledgeFailure(ack, "model is null");
                trace.error("[API] model null");
                return;
            }
            if (localSyncInfo == null) {
                AckHelper.acknowledgeFailure(ack, "syncInfo is null");
                trace.error("[API] syncInfo null");
                return;
            }

            // Example with local seq 10, so nextSeq is 11. startSeq 11 is applied. endSeq 10 or
            // lower was already seen and is acked. startSeq 13 with endSeq 15 leaves a gap and
            // goes to the last branch.
            long nextSeq = localSyncInfo.seq + 1;
            long startSeq = Utils.longValue(model.startSeq);
            long endSeq = Utils.longValue(model.endSeq);
            long maxPts = Utils.longValue(model.maxPts);

            if (nextSeq == startSeq) {
                trace.info("[API] nextSeq[" + nextSeq + "] = startSeq[" + startSeq + "]");
                processData(model, new Callback<Void>() {
                    @Override
                    public void onException(String code, String reason) {
                        AckHelper.acknowledgeFailure(ack, reason);
                        TraceLogger.logError("[TAG] processData err",
                                "[API] processData err:" + code + " " + reason);
                    }

                    @Override
                    public void onProgress(Void data, int progress) {

                    }

                    @Override
                    public void onSuccess(Void data) {
                        // The new position is stored before the success ack is sent.
                        SyncInfo newSync = getNewSyncInfo(model);
                        updateSyncInfo(newSync);
                        AckHelper.acknowledgeSuccess(ack);
                        TraceLogger.logInfo("[TAG] processPackage onSuccess",
                                "[API] processPackage success "
                                        + newSync.pts + " " + newSync.seq + " " + newSync.time);
                    }
                });
            } else if (startSeq == 0 && endSeq == 0 && maxPts == 0) {
                trace.info("[API] startSeq=endSeq=maxPts=0");
                processData(model, new Callback<Void>() {
                    @Override
                    public void onException(String code, String reason) {
                        AckHelper.acknowledgeFailure(ack, reason);
                        TraceLogger.logError("[TAG] processData err",
                                "[API] processData err:" + code + " " + reason);
                    }

                    @Override
                    public void onProgress(Void data, int progress) {

                    }

                    @Override
                    public void onSuccess(Void data) {
                        AckHelper.acknowledgeSuccess(ack);
                        TraceLogger.logInfo("[TAG] processPackage onSuccess",
                                "[API] processPackage success");
                    }
                });
            } else if (nextSeq > endSeq) {
                // Every seq in the package is at or below the local seq, so it is acked as success
                // without dispatching.
                AckHelper.acknowledgeSuccess(ack);
                trace.info("[API] nextSeq[" + nextSeq + "] > endSeq[" + endSeq + "]");
            } else {
                // The push is refused and the missing range is fetched by a diff from the local
                // position. This branch does not check isDiffing first.
                AckHelper.acknowledgeFailure(ack, "seq out of sync");
                trace.info("[API] seq out of sync. nextSeq[" + nextSeq + "] startSeq[" + startSeq + "]"
                        + " endSeq[" + endSeq + "]");
                getDifference(localSyncInfo);
            }

        } finally {
            TraceLogger.endTrace(trace);
        }
    }

    /**
     * 对接收到的数据进行处理。由该接口统一进行处理下发，由各自的模块注册handler（需要实现handler.onReceived）接收相应的数据类型
     */
    private void processData(SyncPushPackageModel model, Callback<Void> callback) {
        long startSeq = Utils.longValue(model.startSeq);
        long endSeq = Utils.longValue(model.endSeq);
        List<SyncDataModel> list = model.data;
        // Only startSeq greater than endSeq is rejected; equal values and a null data list pass.
        if (startSeq > endSeq) {
            TraceLogger.logError("[TAG] processData err", "[API] data null or startSeq["
                    + startSeq + "]>endSeq[" + endSeq + "]");
            callException(callback, ErrorCode.ERR_CODE_PARAMS, "data null or start large than end");
            return;
        }
        // The first pass casts each payload that has a registered handler into a list per type.
        // Entries with null data or no handler are dropped silently. Any cast failure rejects the
        // whole package before any handler runs.
        if (list != null) {
            Map<Integer, List<Object>> dataMap = new HashMap<>();
            for (SyncDataModel dataModel : list) {
                if (dataModel.data != null) {
                    int type = Utils.intValue(dataModel.objectType);
                    final SyncReceiveHandler<Object> handler = mHandlers.get(type);
                    if (handler != null) {
                        try {
                            // Converts the raw payload into the handler's model Type.
                            Object data = CastFactory.getCast("p")
                                    .cast(dataModel.data, handler.getModelType());
                            List<Object> datas = dataMap.get(type);
                            if (datas == null) {
                                datas = new ArrayList<Object>();
                                dataMap.put(type, datas);
                            }
                            datas.add(data);

                        } catch (Exception e) {
                            TraceLogger.logError("[TAG] processData err", "[API] model not matched");
                            callException(callback, ErrorCode.ERR_CODE_UNKNOWN, ErrorCode.ERR_DESC_UNKNOWN + " model not matched");
                            return;
                        }
                    }
                }
            }

            // The second pass gives each type's list to its handler in a single onReceived call.
            // Types are visited in HashMap order, not arrival order.
            for (Map.Entry<Integer, List<Object>> entry : dataMap.entrySet()) {
                final SyncReceiveHandler<Object> handler = mHandlers.get(entry.getKey());
                if (handler != null) {
                    try {
                        // Async handlers run on the ImContext executor, so success can be reported
                        // before they finish, and their exceptions are not caught here. Only a
                        // failure to hand off, or a synchronous handler's exception, fails the
                        // callback. Types already delivered are not undone.
                        if (handler.needAsyncProcess()) {
                            mIMContext.getExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    handler.onReceived(entry.getValue());
                                }
                            });
                        } else {
                            handler.onReceived(entry.getValue());
                        }
                    } catch (Exception e) {
                        TraceLogger.logError("[TAG] processData err", "[API] post model err");
                        callException(callback, ErrorCode.ERR_CODE_UNKNOWN, ErrorCode.ERR_DESC_UNKNOWN + " handle err");
                        return;
                    }
                }
            }
        }
        // Also reached when nothing was dispatched, so a package with no handled data still counts
        // as processed.
        callSuccess(callback, null);
    }

    /**
     * 根据sync推送信息获取一个新的sync model
     */
    public SyncInfo getNewSyncInfo(SyncPushPackageModel model) {
        // Null in gives null out; callers use the result without a null check.
        if (model == null) {
            return null;
        }
        SyncInfo newSync = new SyncInfo();
        newSync.pts = Utils.longValue(model.maxPts);
        newSync.seq = Utils.longValue(model.endSeq);
        newSync.time = Utils.longValue(model.timestamp);
        return newSync;
    }

    /**
     * 获取带有状态信息的syncInfo,没有状态则从本地存储新建
     */
    public synchronized SyncInfo getSyncInfo() {
        // Synchronized with updateSyncInfo so the cache and the stored keys are read and replaced
        // together.
        if (mSyncInfo != null) {
            return mSyncInfo;
        }
        if (mPrefKey == null) {
            mPrefKey = new SharedPrefKey();
        }
        SharedPreferences sp = IMService.getInstance().getPrefsTools().getPreferences();
        // Nothing is cached on this path, so a later call tries the preferences again.
        if (sp == null) {
            return null;
        }
        SyncInfo syncInfo = new SyncInfo();
        // Missing keys read as 0, so a new account starts at pts 0, seq 0 and time 0.
        syncInfo.pts = sp.getLong(mPrefKey.SYNC_PTS, 0);
        syncInfo.seq = sp.getLong(mPrefKey.SYNC_SEQ, 0);
        syncInfo.time = sp.getLong(mPrefKey.SYNC_TIME, 0);
        mSyncInfo = syncInfo;
        TraceLogger.logInfo("[TAG] local sync info", "get local syncinfo:"
                + mSyncInfo.pts + " " + mSyncInfo.seq + " " + mSyncInfo.time
                + " key=" + mPrefKey.SYNC_PTS);

        return mSyncInfo;
    }

    private synchronized void updateSyncInfo(SyncInfo syncInfo) {
        if (mPrefKey == null) {
            mPrefKey = new SharedPrefKey();
        }
        SharedPreferences sp = IMService.getInstance().getPrefsTools().getPreferences();
        // With no preferences or a null syncInfo, nothing changes, including the in-memory cache.
        if (sp != null && syncInfo != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putLong(mPrefKey.SYNC_PTS, syncInfo.pts);
            edit.putLong(mPrefKey.SYNC_SEQ, syncInfo.seq);
            edit.putLong(mPrefKey.SYNC_TIME, syncInfo.time);
            // The cache is replaced right after the write is handed to applyOrCommit, which may
            // complete the disk write later.
            IMService.getInstance().getPrefsTools().applyOrCommit(edit);
            mSyncInfo = syncInfo;
            TraceLogger.logInfo("[TAG] local sync info",
                    "sav syncinfo:" + mSyncInfo.pts + " " + mSyncInfo.seq + " " + mSyncInfo.time);
        }
    }

    /**
     * Null-safe helpers so processData can be called without a callback.
     */
    private static void callException(Callback<?> callback, String code, String reason) {
        if (callback != null) {
            callback.onException(code, reason);
        }
    }

    private static <T> void callSuccess(Callback<T> callback, T object) {
        if (callback != null) {
            callback.onSuccess(object);
        }
    }

    /**
     * 设置并获取 key
     */
    class SharedPrefKey {
        protected String SYNC_PTS = "WK_SYNC_PTS_";
        protected String SYNC_SEQ = "WK_SYNC_SEQ_";
        protected String SYNC_TIME = "WK_SYNC_TIME_";

        private SharedPrefKey() {
            // Hashes the uid and domain joined as uid@domain, so each account reads and writes its
            // own position.
            String uid = Utils.md5(mIMContext.getUid() + "@" + mIMContext.getDomain());
            SYNC_PTS += uid;
            SYNC_SEQ += uid;
            SYNC_TIME += uid;
        }
    }

    /**
     * 需要同步处理的数据，都由该方法注册，并实现具体的接收方法
     */
    public static void registerHandler(SyncReceiveHandler<Object> handler) {
        // Replaces any handler already registered for the same type.
        mHandlers.put(handler.getType(), handler);
    }

    private void tryGetDiffAgain(final SyncInfo syncInfo) {
        // getAndIncrement returns 1 only on the first failure since the last reset. The first
        // failure sees 1, moves the counter to 2, and schedules getDifference 3000 ms later on the
        // main looper. The second failure sees 2 and gives up by acking the given position.
        if (mTryTimes.getAndIncrement() == 1) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getDifference(syncInfo);
                }
            }, 3000);
        } else {
            resetAndAckDiff(syncInfo);
        }
    }

    /**
     * Ends a diff run by clearing the flag and the retry counter, then sends the ack with no
     * callback, so the ack's result is not observed.
     */
    private void resetAndAckDiff(SyncInfo syncInfo) {
        mIsDiffing = false;
        mTryTimes.set(1);
        mSyncRpc.get().sendAckDiff(syncInfo, null);
    }

    /**
     * Clears the cached position and key so the next getSyncInfo reloads under the current
     * account's keys. Handlers, listeners and any retry already posted are kept.
     */
    public void reset() {
        mSyncInfo = null;
        mPrefKey = null;
        mTryTimes.set(1);
        mIsDiffing = false;
        TraceLogger.logInfo("[TAG] reset", "reset SyncService");
    }

    /**
     * Reads the flag without synchronization.
     */
    public boolean isDiffing() {
        return mIsDiffing;
    }
}
