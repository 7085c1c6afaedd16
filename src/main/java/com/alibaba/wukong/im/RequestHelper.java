/*
 * Static helpers shared by IM requests: argument checks that report failures to a callback, id
 * generators, and an adapter that passes list results to a callback typed for a supertype list.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.im.IMConstants.ErrorCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestHelper {

    private static final Random random = new Random(System.currentTimeMillis());
    private static AtomicInteger idCounter = new AtomicInteger();

	/**
	 * Returns the login state and, when not logged in, also sends the not-login error to the
	 * callback.
	 */
	public static boolean checkLogin(Callback<?> callback, ImContext context) {
        boolean login = context.isLogin();
        if (!login) {
            TraceLogger.logError("[TAG] Check login", "not login");
            CallbackUtils.onException(callback, ErrorCode.ERR_CODE_NOT_LOGIN, ErrorCode.ERR_DESC_NOT_LOGIN);
        }
        return login;
    }

    /**
     * Null and empty lists both fail with the params error.
     */
    public static boolean checkOpenIds(Callback<?> callback, List<Long> openids) {
        if (openids == null || openids.isEmpty()) {
            CallbackUtils.onException(callback, ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_DESC_PARAMS + " openid is empty");
            return false;
        }
        return true;
    }

    /**
     * A null message passes; only a non-null message that is not a MessageImpl fails.
     */
    public static boolean checkMessage(Callback<?> callback, Message message) {
        if (message != null && !(message instanceof MessageImpl)) {
            CallbackUtils.onException(callback, ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_DESC_PARAMS + " message must build from Conversation");
            return false;
        }
        return true;
    }

    /**
     * Joins the Base62 of the current time with the Base62 of the counter. When the counter
     * reaches 238328 it is reset to 0, and incrementAndGet then yields 1, so the counter part
     * cycles through 1 to 238328. synchronized keeps the reset and increment together.
     */
    public static synchronized String generateId() {
        // wrap the counter at 62^3
        idCounter.compareAndSet(238328, 0);
        return Base62.encode(System.currentTimeMillis()) + Base62.encode(idCounter.incrementAndGet());
    }

    /**
     * Negative for any positive time, so isInvalidMid reports it as invalid. For example, time
     * 1000 ms and random 7 give -(1000000 + 7) = -1000007.
     */
    public static long generateTempMid() {
        return -(System.currentTimeMillis() * 1000 + random.nextInt(1000));
    }

    public static boolean isInvalidMid(long mid) {
        return mid <= 0;
    }

    public static class ListCallbackAdapter<T> implements Callback<List<T>> {

        private Callback<List<? super T>> mCallback;
        private List<? super T> cachedList;

        public ListCallbackAdapter(Callback<? extends List<? super T>> callback) {
            // Unchecked cast; the adapter only ever hands the callback a list it has filled itself
            // from the incoming data.
            mCallback = (Callback<List<? super T>>) callback;
        }

        @Override
        public void onProgress(List<T> data, int progress) {
            if (mCallback != null) {
                // The same cachedList instance is cleared and refilled on every progress and
                // success call, so a receiver that keeps the list sees it change on the next call.
                if (cachedList == null) {
                    cachedList = new ArrayList<T>();
                }
                cachedList.clear();
                cachedList.addAll(data);
                mCallback.onProgress(cachedList, progress);
            }
        }

        @Override
        public void onSuccess(List<T> object) {
            if (mCallback != null) {
                if (cachedList == null) {
                    cachedList = new ArrayList<T>();
                }
                cachedList.clear();
                cachedList.addAll(object);
                mCallback.onSuccess(cachedList);
            }
        }

        @Override
        public void onException(String code, String reason) {
            if (mCallback != null) {
                mCallback.onException(code, reason);
            }
        }
    }

}
