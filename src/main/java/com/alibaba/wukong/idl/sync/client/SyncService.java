/*
 * Declares the sync RPCs. Each takes a SyncInfoModel state and answers through the handler with a
 * package, a state, or nothing.
 */
package com.alibaba.wukong.idl.sync.client;

import com.alibaba.wukong.idl.sync.models.SyncInfoModel;
import com.alibaba.wukong.idl.sync.models.SyncPushPackageModel;
import com.laiwang.idl.client.RequestHandler;
import com.laiwang.idl.service.SClient;

/**
 * Sync pulls: the changes after a state, the server's state, and the ack of a state applied.
 */
public interface SyncService extends SClient {

    void getDiff(SyncInfoModel syncInfo, RequestHandler<SyncPushPackageModel> handler);

    void getState(SyncInfoModel syncInfo, RequestHandler<SyncInfoModel> handler);

    /**
     * Void reply: only success or failure comes back.
     */
    void ackDiff(SyncInfoModel syncInfo, RequestHandler<Void> handler);
}
