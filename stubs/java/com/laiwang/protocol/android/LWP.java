// Stand-in for com.laiwang.protocol.android.LWP (IM connection library, not served). It holds what the app hands
// it (Extension, network listeners, uri subscriptions) and routes requests to a pluggable Transport:
// the stand-in IM server calls connect/disconnect and push; requests go out through send. Requests run on one
// thread, pushes and connection events on another, as on a real connection.
package com.laiwang.protocol.android;

import android.content.Context;
import android.util.Log;

import com.laiwang.idl.client.RequestHandler;
import com.laiwang.idl.client.push.ReceiverMessageHandler;
import com.laiwang.idl.service.ResultError;
import com.laiwang.pack.common.MarshalCodec;
import com.laiwang.protocol.core.Request;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LWP {
    private static final String TAG = "LWP";
    private static final List<NetworkListener> sNetworkListeners = new CopyOnWriteArrayList<NetworkListener>();
    private static final Map<String, PushListener> sSubscriptions = new ConcurrentHashMap<String, PushListener>();
    private static final ExecutorService sRequests = Executors.newSingleThreadExecutor(daemon("lwp-request"));
    private static final ExecutorService sEvents = Executors.newSingleThreadExecutor(daemon("lwp-push"));
    private static final ScheduledExecutorService sTimer = Executors.newSingleThreadScheduledExecutor(daemon("lwp-timer"));

    private static volatile Extension sExtension;
    private static volatile Transport sTransport;

    private LWP() {
    }

    public static void initialize(Context context, Extension extension) {
        sExtension = extension;
    }

    public static void initializeWithoutService(Context context, Extension extension) {
        sExtension = extension;
    }

    public static void subscribe(String uri, PushListener listener) {
        sSubscriptions.put(uri, listener);
    }

    public static void addNetworkListener(NetworkListener listener) {
        sNetworkListeners.add(listener);
    }

    public static void logout() {
        final Transport transport = sTransport;
        if (transport != null) {
            sRequests.execute(new Runnable() {
                @Override
                public void run() {
                    transport.logout();
                }
            });
        }
    }

    /** The stand-in server is reachable through transport: listeners hear of it and the token is asked for. */
    public static void connect(final Transport transport) {
        sTransport = transport;
        sEvents.execute(new Runnable() {
            @Override
            public void run() {
                for (NetworkListener l : sNetworkListeners) {
                    l.onConnected();
                }
                Extension extension = sExtension;
                if (extension != null) {
                    extension.tokenRequired();
                }
            }
        });
    }

    public static void disconnect(final Exception cause) {
        sTransport = null;
        sEvents.execute(new Runnable() {
            @Override
            public void run() {
                for (NetworkListener l : sNetworkListeners) {
                    l.onDisconnected(cause);
                }
            }
        });
    }

    /** A push from the server: to the uri's subscriber, else to the ReceiverMessageHandler of that topic. */
    public static void push(final String uri, final Object payload, final ReceiverMessageHandler.AckCallback ack) {
        sEvents.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    PushListener listener = sSubscriptions.get(uri);
                    if (listener != null) {
                        listener.onPush(uri, MarshalCodec.encode(payload));
                        ack.success();
                    } else if (!ReceiverMessageHandler.dispatch(uri, payload, ack)) {
                        ack.failed("no handler for " + uri);
                    }
                } catch (RuntimeException e) {
                    Log.e(TAG, "push " + uri + " failed", e);
                    ack.failed(e.toString());
                }
            }
        });
    }

    /** Sends a request; reply hears exactly once: the answer, a ResultError, or a failure (not connected, timeout). */
    public static void send(Request.Builder builder, final RequestHandler<Object> reply) {
        final Extension extension = sExtension;
        final boolean auth = extension != null && builder.url().equals(extension.authUri());
        if (extension != null) {
            builder.defaultHeaders(extension.cacheHeaders());
            if (auth) {
                builder.defaultHeaders(extension.authHeaders()).defaultHeaders(extension.vipParams());
            }
        }
        final Request request = builder.build();
        final AtomicBoolean done = new AtomicBoolean();
        final ScheduledFuture<?>[] timer = new ScheduledFuture<?>[1];
        final RequestHandler<Object> once = new RequestHandler<Object>() {
            @Override
            public void onSuccess(Object body) {
                if (finish()) {
                    if (auth) {
                        extension.tokenAuthResult(TokenListener.AuthResult.SUCCESS);
                    }
                    reply.onSuccess(body);
                }
            }

            @Override
            public void caught(ResultError error, Throwable cause) {
                if (finish()) {
                    if (auth) {
                        extension.tokenAuthResult(TokenListener.AuthResult.FAILED);
                    }
                    reply.caught(error, cause);
                }
            }

            private boolean finish() {
                if (!done.compareAndSet(false, true)) {
                    return false;
                }
                synchronized (timer) {
                    if (timer[0] != null) {
                        timer[0].cancel(false);
                    }
                }
                return true;
            }
        };
        if (request.timeout() > 0) {
            synchronized (timer) {
                timer[0] = sTimer.schedule(new Runnable() {
                    @Override
                    public void run() {
                        once.caught(null, new TimeoutException(request.url()));
                    }
                }, request.timeout(), TimeUnit.MILLISECONDS);
            }
        }
        sRequests.execute(new Runnable() {
            @Override
            public void run() {
                Transport transport = sTransport;
                if (transport == null) {
                    once.caught(null, new IOException("not connected"));
                    return;
                }
                try {
                    transport.send(request, once);
                } catch (RuntimeException e) {
                    Log.e(TAG, "request " + request.url() + " failed", e);
                    once.caught(null, e);
                }
            }
        });
    }

    private static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        };
    }
}
