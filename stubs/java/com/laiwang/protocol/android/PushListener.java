// Stand-in for the listener type of com.laiwang.protocol.android.LWP.subscribe (IM connection library, not served):
// receives the payload pushed to a subscribed uri, in the encoded form of MarshalCodec.
package com.laiwang.protocol.android;

public interface PushListener {
    void onPush(String uri, Object payload);
}
