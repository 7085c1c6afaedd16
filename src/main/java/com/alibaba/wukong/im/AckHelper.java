/*
 * Null-tolerant helpers that report an acknowledgement result to a push ack callback. A null
 * callback makes either call do nothing.
 */
package com.alibaba.wukong.im;

import com.laiwang.idl.client.push.ReceiverMessageHandler;

public class AckHelper {

    public static void acknowledgeSuccess(ReceiverMessageHandler.AckCallback ack) {
        if (null != ack) {
            ack.success();
        }
    }

    public static void acknowledgeFailure(ReceiverMessageHandler.AckCallback ack,
                                          String error) {
        if (null != ack) {
            ack.failed(error);
        }
    }
}
