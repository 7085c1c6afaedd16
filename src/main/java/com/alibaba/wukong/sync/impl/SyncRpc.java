/*
 * Wraps the three sync RPCs of the IDL SyncService, which are getDiff, getState and ackDiff. Each
 * method reports a null SyncInfo to the callback, if one is given, as a parameter error and sends
 * nothing. Otherwise it builds a BaseImRequest that carries the callback and converts the reply,
 * logs a trace under that request's mid, and sends syncInfo.toModel() through ServiceFactory.
 */
package com.alibaba.wukong.sync.impl;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.WKConstants.ErrorCode;
import com.alibaba.wukong.idl.sync.client.SyncService;
import com.alibaba.wukong.idl.sync.models.SyncInfoModel;
import com.alibaba.wukong.idl.sync.models.SyncPushPackageModel;
import com.alibaba.wukong.im.BaseImRequest;
import com.alibaba.wukong.im.ImContext;
import com.alibaba.wukong.im.SyncInfo;
import com.alibaba.wukong.im.TraceLogger;
import com.laiwang.idl.client.ServiceFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * 下行请求，Rpc方式实现
 */
@Singleton
public class SyncRpc {

    @Inject
    protected ImContext mIMContext;

    /**
     * The diff reply is passed to the callback unchanged, since convert returns its argument.
     */
    public void requestDiff(final SyncInfo syncInfo, Callback<SyncPushPackageModel> callback) {
        if (syncInfo == null) {
            if (callback != null) {
                // The message is ERR_DESC_PARAMS followed by " param is null"; with a null
                // callback the call just returns.
                callback.onException(ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_DESC_PARAMS + " param is null");
            }
            return;
        }

        BaseImRequest<SyncPushPackageModel, SyncPushPackageModel> handler =
                new BaseImRequest<SyncPushPackageModel, SyncPushPackageModel>(callback) {
                    @Override
                    public SyncPushPackageModel convert(SyncPushPackageModel model) {
                        return model;
                    }
                };

        // Logging under handler.getMid() ties this trace line to the request being sent.
        TraceLogger.logTrace(handler.getMid(), "[TAG] SyncRpc getDiff", "[Rpc] getDiff");
        ServiceFactory.get(SyncService.class).getDiff(syncInfo.toModel(), handler);
    }

    public void requestState(final SyncInfo syncInfo, Callback<SyncInfo> callback) {
        if (syncInfo == null) {
            if (callback != null) {
                callback.onException(ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_DESC_PARAMS + " param is null");
            }
            return;
        }

        // The state reply is turned into a SyncInfo with fromModel, so callers get the app-side
        // type rather than the IDL model.
        BaseImRequest<SyncInfoModel, SyncInfo> handler = new BaseImRequest<SyncInfoModel, SyncInfo>(callback) {
            @Override
            public SyncInfo convert(SyncInfoModel model) {
                return SyncInfo.fromModel(model);
            }
        };

        TraceLogger.logTrace(handler.getMid(), "[TAG] SyncRpc getState", "[Rpc] getState");
        ServiceFactory.get(SyncService.class).getState(syncInfo.toModel(), handler);
    }

    public void sendAckDiff (final SyncInfo syncInfo, Callback<Void> callback) {
        if (syncInfo == null) {
            if (callback != null) {
                callback.onException(ErrorCode.ERR_CODE_PARAMS, ErrorCode.ERR_DESC_PARAMS + " param is null");
            }
            return;
        }

        // Both type arguments are Void, so the callback only learns that the ack succeeded or
        // failed; the only Void value is null.
        BaseImRequest<Void, Void> handler = new BaseImRequest<Void, Void>(callback) {
            @Override
            public Void convert(Void rpcDo) {
                return rpcDo;
            }
        };

        TraceLogger.logTrace(handler.getMid(), "[TAG] SyncRpc ackDiff", "[Rpc] ackDiff");
        ServiceFactory.get(SyncService.class).ackDiff(syncInfo.toModel(), handler);
    }
}
