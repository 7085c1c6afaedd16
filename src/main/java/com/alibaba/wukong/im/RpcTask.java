/*
 * Runs an asynchronous call on an executor and delivers the outcome to a listener on the main
 * thread. start runs buildParam and execute on the executor. execute's callback either dispatches
 * at once or, when needPostProcess is set, first passes an RpcResult through postProcess on the
 * executor. The timedOut field links these paths: it is set once a timeout error has been
 * dispatched, and dispatchResult then posts nothing more. Progress updates skip this check and are
 * always posted.
 */
package com.alibaba.wukong.im;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.im.IMConstants.ErrorCode;

import java.util.concurrent.Executor;

public abstract class RpcTask<V,T> {

	/**
	 * Result handed through postProcess; its timedOut copies the task flag as it stood when the
	 * result was built.
	 */
	public class RpcResult {
		public boolean success;
		public T result;
		public String errorCode;
		public String errorMessage;
        public boolean timedOut;
	}

    /**
     * May be null; every main-thread delivery checks it first.
     */
    private Callback<? super T> listener;
    private Executor executor;
	private boolean needPostProcess;
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set after a timeout error has been dispatched; dispatchResult reads it to drop any later
     * result.
     */
    private boolean timedOut = false;

	public RpcTask(Callback<? super T> listener, boolean needAfterRpc, Executor executor) {
		this.needPostProcess = needAfterRpc;
        this.listener = listener;
        this.executor = executor;
	}

	public void start() {
        TraceWrapper trace = null;
		try {
            // The trace wraps the runnable the executor runs; endTrace in finally runs right after
            // scheduling, whether or not execute throws.
            trace = TraceLogger.createTrace("[TAG] IMTask");
			executor.execute(trace.wrapRunnable(new Runnable() {
				@Override
				public void run() {
					// buildParam runs on the executor thread, not the caller's thread.
					execute(buildParam(), new Callback<T>() {
						@Override
						public void onException(final String code, final String reason) {
							if (needPostProcess) {
                                TraceWrapper trace = null;
                                try {
                                    trace = TraceLogger.createTrace("[TAG] IMTask exp");
                                    // Post-processing runs as a separate executor task, not on the
                                    // thread that called back.
                                    executor.execute(trace.wrapRunnable(new Runnable() {
                                        @Override
                                        public void run() {
                                            RpcResult r = new RpcResult();
                                            r.success = false;
                                            r.errorCode = code;
                                            r.errorMessage = reason;
                                            r.timedOut = timedOut;
                                            r = postProcess(r);
                                            dispatchResult(r);
                                            // The flag is set after dispatch, so the timeout error
                                            // itself is still posted. A later onSuccess then finds
                                            // timedOut true in dispatchResult and is dropped.
                                            if (ErrorCode.ERR_CODE_REQUEST_TIMEOUT.equals(code)) {
                                                timedOut = true;
                                            }
                                        }
                                    }));
                                } finally {
                                    TraceLogger.endTrace(trace);
                                }
							} else {
								RpcResult r = new RpcResult();
								r.success = false;
								r.errorCode = code;
								r.errorMessage = reason;
								// For the timeout error itself this is still false, because the
								// flag is set only after dispatch.
								r.timedOut = timedOut;
                                dispatchResult(r);
								if (ErrorCode.ERR_CODE_REQUEST_TIMEOUT.equals(code)) {
									timedOut = true;
								}
							}
						}

						@Override
						public void onSuccess(final T data) {
							if (needPostProcess) {
                                TraceWrapper trace = null;
                                try {
                                    trace = TraceLogger.createTrace("[TAG] IMTask suc");
                                    executor.execute(trace.wrapRunnable(new Runnable() {
                                        @Override
                                        public void run() {
                                            RpcResult r = new RpcResult();
                                            r.success = true;
                                            r.result = data;
                                            r.timedOut = timedOut;
                                            r = postProcess(r);
                                            dispatchResult(r);
                                        }
                                    }));
                                } finally {
                                    TraceLogger.endTrace(trace);
                                }
							} else {
								RpcResult r = new RpcResult();
								r.success = true;
								r.result = data;
								r.timedOut = timedOut;
								dispatchResult(r);
							}
						}

                        @Override
                        public void onProgress(final T data, final int progress) {
                            // Progress is posted without the timedOut check, so it can still
                            // arrive after a timeout result.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(listener != null) {
                                        listener.onProgress(data, progress);
                                    }
                                }
                            });
                        }
					});
				}
			}));
		} finally {
            TraceLogger.endTrace(trace);
        }
	}

	private void dispatchResult(RpcResult result) {
		// The check runs on the calling thread before posting, so only results dispatched after a
		// timeout error are dropped.
		if (!timedOut) {
            mainHandler.post(new ResultNotifier(result));
		}
	}

	/**
	 * Runs on the main thread and calls one listener method per result, chosen by result.success.
	 */
	class ResultNotifier implements Runnable {

		private RpcResult result;

		public ResultNotifier(RpcResult result) {
			this.result = result;
		}

		@Override
		public void run() {
			if (result.success) {
				if(listener != null)
					listener.onSuccess(result.result);
			} else {
				if(listener != null)
					listener.onException(result.errorCode, result.errorMessage);
			}
		}
	}

	/**
	 * The default parameter is null; subclasses override this to build it.
	 */
	public V buildParam() {
		return null;
	}

    public abstract void execute(V param, Callback<T> callback);

	/**
	 * The default returns the result unchanged. It is called only when needPostProcess is true,
	 * and whatever it returns is what gets dispatched.
	 */
	public RpcResult postProcess(RpcResult result) {
		return result;
	}

}
