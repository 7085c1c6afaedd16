/*
 * Declares one RPC that reports the listed message ids as read; the handler receives only success
 * or failure.
 */
package com.alibaba.wukong.idl.im.client;

import com.laiwang.idl.client.RequestHandler;
import com.laiwang.idl.service.SClient;

import java.util.List;

/**
 * Read-status RPC client; called through SyncEngine.
 */
public interface IDLMessageStatusService extends SClient {

    void updateToRead(List<Long> midList, RequestHandler<Void> handler);
}
