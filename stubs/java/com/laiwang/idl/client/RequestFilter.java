// Stand-in for com.laiwang.idl.client.RequestFilter (IM connection library, not served): edits a request before it is sent.
package com.laiwang.idl.client;

public interface RequestFilter {
    void filter(RequestContext context);
}
