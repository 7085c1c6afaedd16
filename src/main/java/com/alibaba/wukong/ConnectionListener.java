/*
 * Told when the IM connection comes up or drops, with a message for the drop.
 */
package com.alibaba.wukong;

/**
 * Connection state of the IM channel, see WKManager.registerConnectionListener.
 */
public interface ConnectionListener {

    void onConnected();

    void onDisconnected(String message);
}
