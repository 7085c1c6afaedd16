/*
 * Turns a BaseRequestHandler outcome into Callback calls. A result goes to onSuccess, and a
 * ResultError goes to onException; a null error is reported with the unknown error code and
 * description. With mainThread set, delivery goes through CallbackUtils; otherwise the callback is
 * called directly and skipped when null. Each instance adds the auth before-filter in its
 * constructor.
 */
package com.alibaba.wukong.rpc;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.WKConstants.ErrorCode;
import com.alibaba.wukong.auth.AuthFilters;
import com.laiwang.idl.client.BaseRequestHandler;
import com.laiwang.idl.service.ResultError;

/**
 * RequestCallback a Callback wraper class
 *
 * @param <T> Specify the result data type of requester
 */
public abstract class RequestCallback<T> extends BaseRequestHandler<T> {

    /**
     * Chooses between routing through CallbackUtils and calling mCallback directly, for both
     * success and failure.
     */
    private boolean mMainThread = false;
    protected Callback<T> mCallback;

    public RequestCallback(Callback<T> cb, boolean mainThread) {
        addBeforeFiler(AuthFilters.getBeforeFilter());
        mCallback = cb;
        mMainThread = mainThread;
    }

    public RequestCallback(Callback<T> cb) {
        this(cb, false);
    }

    @Override
    public void onSuccess(T t) {
        if (mMainThread) {
            CallbackUtils.onSuccess(mCallback, t);
        } else if (mCallback != null) {
            mCallback.onSuccess(t);
        }
    }

    @Override
    public void caught(ResultError error, java.lang.Throwable cause) {
        // Only the error's code and reason reach the callback; the cause throwable is dropped.
        if (error != null) {
            onException(error.code, error.reason);
        } else {
            onException(ErrorCode.ERR_CODE_UNKNOWN, ErrorCode.ERR_DESC_UNKNOWN);
        }
    }

    public void onException(String code, String reason) {
        if (mMainThread) {
            CallbackUtils.onException(mCallback, code, reason);
        } else if (mCallback != null) {
            mCallback.onException(code, reason);
        }
    }
}
