/*
 * Key-id to key-bytes lookup for the connection.
 */
package com.alibaba.wukong.auth;

import java.util.HashMap;
import java.util.Map;

/**
 * Public keys of the IM servers by key id, handed to the connection by AuthExtension. This build
 * ships none.
 */
class PubKeys {

    private PubKeys() {
    }

    static Map<String, byte[]> getKeys() {
        // A new empty map on every call, so callers may change it freely.
        return new HashMap<String, byte[]>();
    }
}
