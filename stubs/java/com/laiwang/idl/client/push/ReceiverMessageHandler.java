// Stand-in for com.laiwang.idl.client.push.ReceiverMessageHandler (IM connection library, not served). A handler
// registers itself for its topic when constructed (the last one per topic wins); LWP.push hands a pushed payload
// to dispatch, which decodes it into the handler's model class.
package com.laiwang.idl.client.push;

import com.laiwang.pack.common.MarshalCodec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ReceiverMessageHandler<T> {
    private static final Map<String, ReceiverMessageHandler<?>> sHandlers =
            new ConcurrentHashMap<String, ReceiverMessageHandler<?>>();

    private final Class<T> mModelClass;

    public ReceiverMessageHandler(String topic, Class<T> modelClass) {
        mModelClass = modelClass;
        sHandlers.put(topic, this);
    }

    public abstract void onReceived(T model, AckCallback ack);

    /** Delivers a pushed payload to the handler of the topic; false when none is registered. */
    public static boolean dispatch(String topic, Object payload, AckCallback ack) {
        ReceiverMessageHandler<?> handler = sHandlers.get(topic);
        if (handler == null) {
            return false;
        }
        handler.receive(payload, ack);
        return true;
    }

    private void receive(Object payload, AckCallback ack) {
        T model;
        try {
            model = mModelClass.cast(MarshalCodec.decode(payload, mModelClass));
        } catch (RuntimeException e) {
            ack.failed("bad payload: " + e);
            return;
        }
        onReceived(model, ack);
    }

    public interface AckCallback {
        void success();

        void failed(String reason);

        String getMid();
    }
}
