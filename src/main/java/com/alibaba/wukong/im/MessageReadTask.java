/*
 * Collects read mids per cid and reports them to the server in batches. addUnreadMid queues mids,
 * execute debounces a flush, and the flush moves each batch into the in-flight set and sends it on
 * the IM executor. The cache marks them read when the RPC succeeds or the sync listener confirms
 * them, while a refused request frees them to be queued again.
 */
package com.alibaba.wukong.im;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.idl.im.client.IDLMessageStatusService;
import com.alibaba.wukong.im.base.IMService;
import com.alibaba.wukong.sync.SyncEngine;
import com.alibaba.wukong.sync.SyncListener;
import com.alibaba.wukong.sync.SyncResult;
import com.laiwang.pack.common.TypeHolder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

public class MessageReadTask {
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Per cid, the mids waiting for the next flush. Each list holds no duplicates and is only
     * changed under this object's lock.
     */
    private ConcurrentHashMap<String, List<Long>> mPendingMids = new ConcurrentHashMap<>();
    /**
     * Mids handed to the server but not yet confirmed by the sync listener nor refused. addUnreadMid
     * skips these.
     */
    private ConcurrentSkipListSet<Long> mReadMids = new ConcurrentSkipListSet<>();

    /**
     * Lazy holder: the instance is built, and the sync listener registered, the first time
     * getInstance touches this class.
     */
    static class SingletonHolder {
        public static MessageReadTask INSTANCE = new MessageReadTask();

        private SingletonHolder() {
        }
    }

    protected MessageReadTask() {
        SyncEngine.addSyncListener(IDLMessageStatusService.class, "updateToRead", new SyncListener<Void>(new Type[]{new TypeHolder<List<Long>>() {
        }.getType()}) {
            @Override
            public void onResult(SyncResult<Void> result) {
                if (result.mSuccess) {
                    IMService.getInstance().getIMContext().getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String cid = result.mExtras == null ? null : result.mExtras.get("cid");
                                List<Long> mids = (List<Long>) result.args[0];
                                if (IMService.getInstance().getMessageCache().markAsRead(cid, mids)) {
                                    // Only a successful cache update frees these mids from the
                                    // in-flight set.
                                    mReadMids.removeAll(mids);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }
            }
        });
    }

    public static MessageReadTask getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Ignores null mids and ones already sent. The cid must be non-null because ConcurrentHashMap
     * rejects null keys. Queuing sends nothing until execute schedules a flush.
     */
    public synchronized void addUnreadMid(String cid, Long mid) {
        if(mid != null && !mReadMids.contains(mid)) {
            List<Long> midList = mPendingMids.get(cid);
            if (midList == null) {
                midList = new ArrayList<>();
                mPendingMids.put(cid, midList);
            }

            if (!midList.contains(mid)) {
                midList.add(mid);
            }
        }
    }

    public void execute() {
        // Debounce: each call cancels the pending flush and reschedules it, so calls at 0, 300 and
        // 600 ms give one flush at 1100 ms.
        mHandler.removeCallbacks(mFlushTask);
        mHandler.postDelayed(mFlushTask, 500);
    }

    private Runnable mFlushTask = new Runnable() {
        @Override
        public void run() {
            if (mPendingMids.size() > 0) {
                // Only the map check runs on the main looper; the RPC work moves to the IM
                // executor.
                IMService.getInstance().getIMContext().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        flushReadMarks();
                    }
                });
            }
        }
    };

    private synchronized void flushReadMarks() {
        for (Map.Entry<String, List<Long>> entry : mPendingMids.entrySet()) {
            final String cid = entry.getKey();
            // ConcurrentHashMap allows removal while iterating, and the lock stops addUnreadMid
            // from adding to a list once it is taken.
            final List<Long> mids = mPendingMids.remove(cid);

            // Marked in flight before the RPC so addUnreadMid will not queue them again while the
            // request is outstanding.
            mReadMids.addAll(mids);

            Map<String, String> extras = new HashMap<>();
            extras.put("cid", cid);

            IMService.getInstance().getMessageRpc().updateToRead(extras, mids, new Callback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    IMService.getInstance().getMessageCache().markAsRead(cid, mids);
                }

                @Override
                public void onException(String reason, String reasonDetail) {
                    Log.v("MessageReadTask", "read message failed " + reason + " " + reasonDetail);
                    // Not sent after all: a later read queues them again.
                    mReadMids.removeAll(mids);
                }

                @Override
                public void onProgress(Void data, int progress) {
                }
            });
        }
    }
}
