/*
 * Declares the two message-sending RPCs, one for a new message and one for a forward of an
 * existing message. Both answer with a SendResultModel through the handler.
 */
package com.alibaba.wukong.idl.im.client;

import com.alibaba.wukong.idl.im.models.ForwardMessageModel;
import com.alibaba.wukong.idl.im.models.SendMessageModel;
import com.alibaba.wukong.idl.im.models.SendResultModel;
import com.laiwang.idl.client.RequestHandler;
import com.laiwang.idl.service.SClient;

/**
 * Message sending RPC client.
 */
public interface IDLSendService extends SClient {

    void send(SendMessageModel message, RequestHandler<SendResultModel> handler);

    void forward(ForwardMessageModel message, RequestHandler<SendResultModel> handler);
}
