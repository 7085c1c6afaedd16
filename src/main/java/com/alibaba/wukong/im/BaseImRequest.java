/*
 * Base for RPC handlers that convert a raw reply of type T into a value V via convert and pass it
 * to a Callback. Each constructor adds the shared default header filter. With a timeout, it also
 * adds a filter that arms a main-thread timer when the request is filtered. onSuccess and
 * onException share the mFinished flag, so the listener hears at most one outcome. caught sends
 * transport errors into onException.
 */
package com.alibaba.wukong.im;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.im.IMConstants.ErrorCode;
import com.laiwang.idl.client.BaseRequestHandler;
import com.laiwang.idl.client.RequestContext;
import com.laiwang.idl.client.RequestFilter;
import com.laiwang.idl.service.ResultError;
import com.laiwang.protocol.core.MessageID;
import com.laiwang.protocol.core.Request;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * With a positive localTimeout, a main-thread timer reports "408" unless onSuccess or onException
 * cancels it first; a reply after the timer has fired is dropped.
 */
public abstract class BaseImRequest<T, V> extends BaseRequestHandler<T> {

    protected Callback<V> listener;

    protected static Handler mainHandler = new Handler(Looper.getMainLooper());

    private Runnable mRunnable;
    /**
     * Set by whichever of onSuccess or onException runs first; getAndSet checks and marks in one
     * atomic step, because the reply thread and the main-thread timer can race.
     */
    private final AtomicBoolean mFinished = new AtomicBoolean();
    protected String mid;

    public BaseImRequest(Callback<V> listener) {
        this(listener, 0);
    }

    public BaseImRequest(Callback<V> listener, final long localTimeout) {
        this.listener = listener;
        addBeforeFiler(DefaultHeaderFilter.getInstance());
        
        if(localTimeout > 0) {
            addBeforeFiler(new RequestFilter() {
                @Override
                public void filter(RequestContext context) {
                    // A new runnable is made on each filter pass, so mRunnable holds the latest
                    // timer; it stays null until the request has been filtered.
                    mRunnable = new Runnable() {

                        @Override
                        public void run() {
                            onException(ErrorCode.ERR_CODE_REQUEST_TIMEOUT, ErrorCode.ERR_DESC_REQUEST_TIMEOUT);
                        }
                    };
                    mainHandler.postDelayed(mRunnable, localTimeout);
                }
            });
        }
    }

    public void onException(String code, String reason) {
        // The timer is cancelled before the finished check; when the timer itself is the caller,
        // removing it has no effect.
        mainHandler.removeCallbacks(mRunnable);
        if (mFinished.getAndSet(true)) {
            return;
        }
        if (listener != null) {
            listener.onException(code, reason);
        }
        // Logging happens only for the first outcome, because a repeated call has already returned
        // above.
        Request.Builder builder = getRequestBuilder();
        if (builder != null) {
            String url = builder.url();
            TraceLogger.logError("[TAG] " + url, "[Rpc] " + url + " err " + code + " " + reason);
        }
    }

	@Override
	public void onSuccess(T object) {
		mainHandler.removeCallbacks(mRunnable);
		if (mFinished.getAndSet(true)) {
			return;
		}
		if (listener != null) {
			listener.onSuccess(convert(object));
		}
	}


    @Override
    public void caught(ResultError error, Throwable t) {
        if (error != null) {
            onException(error.code, error.reason);
        } else {
        	// A null error still ends the request and reports a null code and reason to the
        	// listener.
        	onException(null, null);
        }
    }

    public abstract V convert(T object);

    /**
     * Creates the message id on first use and also stores it as the "mid" request parameter with
     * put, so later calls return that same id.
     */
    public String getMid()
    {
    	if(TextUtils.isEmpty(mid))
    	{
    		mid = MessageID.genMid();
        	put("mid", mid);
    	}
        return mid;
    }

}
