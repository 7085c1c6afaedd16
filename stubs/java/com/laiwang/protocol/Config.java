// Stand-in for com.laiwang.protocol.Config (IM connection library, not served): the user id the connection runs for.
package com.laiwang.protocol;

public class Config {
    public static volatile String _UID;
}
