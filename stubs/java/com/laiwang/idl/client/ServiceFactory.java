// Stand-in for com.laiwang.idl.client.ServiceFactory (IM connection library, not served). get(Class) returns a
// proxy: each call becomes a request "/r/<Interface>/<method>" whose payload is the list of encoded arguments
// (MarshalCodec); LWP carries it; the answer is decoded into the type argument of the last RequestHandler parameter.
package com.laiwang.idl.client;

import com.laiwang.idl.service.ResultError;
import com.laiwang.pack.common.MarshalCodec;
import com.laiwang.protocol.android.LWP;
import com.laiwang.protocol.core.Request;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ServiceFactory {
    private static final Map<Class<?>, Object> sServices = new ConcurrentHashMap<Class<?>, Object>();

    private ServiceFactory() {
    }

    public static <T> T get(final Class<T> service) {
        Object proxy = sServices.get(service);
        if (proxy == null) {
            proxy = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object self, Method method, Object[] args) {
                            if (method.getDeclaringClass() == Object.class) {
                                String name = method.getName();
                                if (name.equals("equals")) {
                                    return self == args[0];
                                }
                                return name.equals("hashCode") ? (Object) System.identityHashCode(self)
                                        : service.getName() + " proxy";
                            }
                            call(service, method, args);
                            return null;
                        }
                    });
            sServices.put(service, proxy);
        }
        return service.cast(proxy);
    }

    @SuppressWarnings("unchecked")
    private static void call(Class<?> service, Method method, Object[] args) {
        int n = args == null ? 0 : args.length;
        RequestHandler<Object> handler = null;
        Type resultType = Void.class;
        if (n > 0 && args[n - 1] instanceof RequestHandler) {
            n--;
            handler = (RequestHandler<Object>) args[n];
            Type t = method.getGenericParameterTypes()[n];
            if (t instanceof ParameterizedType) {
                resultType = ((ParameterizedType) t).getActualTypeArguments()[0];
            }
        }
        List<Object> payload = new ArrayList<Object>(n);
        for (int i = 0; i < n; i++) {
            payload.add(MarshalCodec.encode(args[i]));
        }
        Request.Builder builder = new Request.Builder("/r/" + service.getSimpleName() + "/" + method.getName())
                .payload(payload);
        if (handler instanceof BaseRequestHandler) {
            ((BaseRequestHandler<Object>) handler).prepare(builder);
        }
        final RequestHandler<Object> target = handler;
        final Type type = resultType;
        LWP.send(builder, new RequestHandler<Object>() {
            @Override
            public void onSuccess(Object body) {
                if (target == null) {
                    return;
                }
                Object result;
                try {
                    result = MarshalCodec.decode(body, type);
                } catch (RuntimeException e) {
                    target.caught(null, e);
                    return;
                }
                target.onSuccess(result);
            }

            @Override
            public void caught(ResultError error, Throwable cause) {
                if (target != null) {
                    target.caught(error, cause);
                }
            }
        });
    }
}
