// Stand-in for com.laiwang.protocol.android.TokenListener (IM connection library, not served): the outcome of
// registering a token on the connection.
package com.laiwang.protocol.android;

public interface TokenListener {
    enum AuthResult {
        SUCCESS, FAILED
    }
}
