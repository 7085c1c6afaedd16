// Stand-in for com.laiwang.protocol.android.NetworkListener (IM connection library, not served): connection events.
package com.laiwang.protocol.android;

public interface NetworkListener {
    void onNetworkUnavailable();

    void onConnectFailed(Exception e);

    void onRequest(long id, long duration, String result);

    void onDisconnected(Exception e);

    void onConnected();
}
