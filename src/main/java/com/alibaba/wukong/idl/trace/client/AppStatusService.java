/*
 * Declares one RPC that sends the app's status number; the handler gets only success or failure.
 */
package com.alibaba.wukong.idl.trace.client;

import com.laiwang.idl.client.RequestHandler;
import com.laiwang.idl.service.SClient;

/**
 * Tells the server whether the app is in use: 0 active, 1 silent (in the background).
 */
public interface AppStatusService extends SClient {

    void switchTo(Integer status, RequestHandler<Void> handler);
}
