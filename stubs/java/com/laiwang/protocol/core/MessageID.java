// Stand-in for com.laiwang.protocol.core.MessageID (IM connection library, not served): makes request/message ids.
package com.laiwang.protocol.core;

import java.util.UUID;

public final class MessageID {
    private MessageID() {
    }

    public static String genMid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
