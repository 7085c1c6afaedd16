// Stand-in for com.laiwang.idl.client.RequestContext (IM connection library, not served): the request a filter edits.
package com.laiwang.idl.client;

import com.laiwang.protocol.core.Request;

public class RequestContext {
    private final Request.Builder mBuilder;

    RequestContext(Request.Builder builder) {
        mBuilder = builder;
    }

    public Request.Builder getRequestBuilder() {
        return mBuilder;
    }
}
