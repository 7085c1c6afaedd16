/*
 * get returns one cached dynamic proxy per service interface. Each call on the proxy becomes a
 * Call. send either queues the Call in sWaiting while stopped, or stamps it with the current uid
 * and runs Call.invoke on the single executor. invoke calls the real ServiceFactory service with
 * the Call in place of the caller's handler, so every outcome comes back to the Call. The Call
 * then retries through the main-thread Handler, or ends the call and tells the handler and
 * listeners. sUid, sStarted and sWaiting are guarded by the SyncEngine.class lock.
 */
package com.alibaba.wukong.sync;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.wukong.im.DefaultHeaderFilter;
import com.laiwang.idl.client.BaseRequestHandler;
import com.laiwang.idl.client.ServiceFactory;
import com.laiwang.idl.service.ResultError;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Calls that must reach the server. A service got through get() sends each call through
 * ServiceFactory; a call that gets no answer (no connection, timeout) is sent again every
 * RETRY_DELAY ms while the engine is started, and waits for the next start while it is stopped.
 * An answer of the server, success or error, or a fault of the client ends the call: its handler
 * hears it and so do the SyncListeners of that service method. Calls are kept per user: starting
 * for another user drops the calls left over.
 */
public class SyncEngine {

    private static final String TAG = "SyncEngine";
    static final long RETRY_DELAY = 3000;

    /**
     * One proxy per interface, so repeated get calls return the same object.
     */
    private static final Map<Class<?>, Object> sServices = new ConcurrentHashMap<Class<?>, Object>();
    /**
     * Keyed "fully.qualified.Service#method". The lists are copy-on-write, so report can iterate
     * while listeners are added.
     */
    private static final Map<String, List<SyncListener<?>>> sListeners =
            new ConcurrentHashMap<String, List<SyncListener<?>>>();
    /**
     * Calls sent while stopped, in the order they were sent; guarded by SyncEngine.class.
     */
    private static final List<Call> sWaiting = new ArrayList<Call>();
    /**
     * Retries wait on the main looper, then send moves them back onto the executor.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * A single daemon thread invokes calls one at a time, in send order, and does not keep the
     * process alive.
     */
    private static Executor sExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });
    private static String sUid;
    private static boolean sStarted;

    private SyncEngine() {
    }

    /**
     * Null is ignored. A new executor takes effect only for sends made after this call.
     */
    public static void setThreadPool(Executor executor) {
        if (executor != null) {
            sExecutor = executor;
        }
    }

    /**
     * Starts sending for the user uid ("openId@domain"); calls waiting for this user go out now.
     */
    public static void start(String uid) {
        List<Call> calls;
        synchronized (SyncEngine.class) {
            // Only a change to a different user drops the queue. Calls sent before the first
            // start, when sUid is still null, are kept and go out for whoever starts first.
            // Example: start("a"), stop, two calls, then start("b") drops them; start("a") would
            // send them.
            if (sUid != null && !sUid.equals(uid)) {
                sWaiting.clear();
            }
            sUid = uid;
            sStarted = true;
            // The queue is copied under the lock and sent outside it; send takes the lock again
            // for each call.
            calls = new ArrayList<Call>(sWaiting);
            sWaiting.clear();
        }
        for (Call call : calls) {
            send(call);
        }
    }

    /**
     * Calls already on the executor still run. New sends, and retries that fire meanwhile, are
     * queued until the next start.
     */
    public static synchronized void stop() {
        sStarted = false;
    }

    /**
     * The same listener added twice is told twice.
     */
    public static void addSyncListener(Class<?> service, String method, SyncListener<?> listener) {
        String key = service.getName() + "#" + method;
        List<SyncListener<?>> list = sListeners.get(key);
        if (list == null) {
            list = new CopyOnWriteArrayList<SyncListener<?>>();
            sListeners.put(key, list);
        }
        list.add(listener);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(final Class<T> service) {
        Object proxy = sServices.get(service);
        if (proxy == null) {
            proxy = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] { service },
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object self, Method method, Object[] args) {
                            // Only equals, hashCode and toString reach here from Object: equals
                            // compares by identity, hashCode is the identity hash, and toString is
                            // a fixed label.
                            if (method.getDeclaringClass() == Object.class) {
                                String name = method.getName();
                                if (name.equals("equals")) {
                                    return self == args[0];
                                }
                                return name.equals("hashCode") ? (Object) System.identityHashCode(self)
                                        : service.getName() + " sync proxy";
                            }
                            // The proxy always returns null; results come only through the handler
                            // argument.
                            send(new Call(service, method, args));
                            return null;
                        }
                    });
            sServices.put(service, proxy);
        }
        return (T) proxy;
    }

    private static void send(final Call call) {
        synchronized (SyncEngine.class) {
            if (!sStarted) {
                sWaiting.add(call);
                return;
            }
            // The uid is stamped at send time, so a later retry can tell whether the user has
            // changed.
            call.uid = sUid;
        }
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                call.invoke();
            }
        });
    }

    private static void retry(final Call call) {
        synchronized (SyncEngine.class) {
            // A call of a user who is gone is dropped.
            if (sUid == null || !sUid.equals(call.uid)) {
                return;
            }
        }
        // The delayed task goes through send again, so a stop during the delay queues the call
        // instead of sending it.
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                send(call);
            }
        }, RETRY_DELAY);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void report(Call call, boolean success) {
        // The key has the same format that addSyncListener uses. Listeners run on whatever thread
        // delivered the outcome.
        List<SyncListener<?>> list = sListeners.get(call.service.getName() + "#" + call.method.getName());
        if (list == null) {
            return;
        }
        SyncResult result = new SyncResult();
        result.mSuccess = success;
        result.mExtras = call.handler == null ? null : call.handler.mExtras;
        // With a handler as last argument it is cut off: args [x, y, handler] give [x, y].
        result.args = call.handler == null ? call.args : Arrays.copyOf(call.args, call.args.length - 1);
        for (SyncListener listener : list) {
            listener.onResult(result);
        }
    }

    /**
     * Stands in for the caller's handler on the wire, with the usual headers and timeout.
     */
    static class Call extends BaseRequestHandler<Object> {
        final Class<?> service;
        final Method method;
        final Object[] args;
        final SyncRequestHandler<Object> handler;
        /**
         * Set by send under the lock, and overwritten on every resend.
         */
        String uid;

        @SuppressWarnings("unchecked")
        Call(Class<?> service, Method method, Object[] args) {
            this.service = service;
            this.method = method;
            // Null args, as for a method without parameters, become an empty array, so the length
            // arithmetic below stays valid.
            this.args = args == null ? new Object[0] : args;
            int last = this.args.length - 1;
            // A handler is recognized only as the last argument.
            handler = last >= 0 && this.args[last] instanceof SyncRequestHandler
                    ? (SyncRequestHandler<Object>) this.args[last] : null;
            addBeforeFiler(DefaultHeaderFilter.getInstance());
        }

        void invoke() {
            // The clone keeps the caller's handler in args for report and for later retries, while
            // the outgoing copy carries this Call.
            Object[] sent = args.clone();
            if (handler != null) {
                // Without a handler argument the Call is not passed on, so only a failure thrown
                // by this invocation reaches the listeners.
                sent[sent.length - 1] = this;
            }
            // A call that cannot even be built would fail again: it is given up at once.
            try {
                method.invoke(ServiceFactory.get(service), sent);
            } catch (IllegalAccessException e) {
                giveUp(null, e);
            } catch (InvocationTargetException e) {
                // The cause is the exception thrown inside the service method, not the reflection
                // wrapper.
                giveUp(null, e.getCause());
            }
        }

        @Override
        public void onSuccess(Object result) {
            if (handler != null) {
                handler.onSuccess(result);
            }
            // The caller's handler hears the result before the listeners do.
            report(this, true);
        }

        @Override
        public void caught(ResultError error, Throwable t) {
            // No answer (no connection, timeout): sent again. A fault of the client would repeat.
            if (error == null && !(t instanceof RuntimeException)) {
                // Example: error null with an IOException is retried; a NullPointerException, or
                // any ResultError, goes to giveUp.
                Log.w(TAG, method.getName() + " failed, sent again later: " + t);
                retry(this);
                return;
            }
            giveUp(error, t);
        }

        private void giveUp(ResultError error, Throwable t) {
            if (handler != null) {
                handler.caught(error, t);
            }
            report(this, false);
        }
    }
}
