// Part of the stand-in for com.laiwang.protocol.android.LWP (IM connection library, not served): the hook where the
// stand-in IM server plugs in (LWP.connect). It carries a request and answers it exactly once through reply, with
// the encoded result or a ResultError.
package com.laiwang.protocol.android;

import com.laiwang.idl.client.RequestHandler;
import com.laiwang.protocol.core.Request;

public interface Transport {
    void send(Request request, RequestHandler<Object> reply);

    /** The client gave up its session (LWP.logout). */
    void logout();
}
