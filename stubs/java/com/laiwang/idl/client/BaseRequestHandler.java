// Stand-in for com.laiwang.idl.client.BaseRequestHandler (IM connection library, not served): a handler that carries
// before-filters (run in the order added) and values sent as request headers.
package com.laiwang.idl.client;

import com.laiwang.protocol.core.Request;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseRequestHandler<T> implements RequestHandler<T> {
    private final List<RequestFilter> mBeforeFilters = new ArrayList<RequestFilter>();
    private final Map<String, String> mValues = new LinkedHashMap<String, String>();
    private volatile Request.Builder mBuilder;

    public void addBeforeFiler(RequestFilter filter) {
        mBeforeFilters.add(filter);
    }

    /** The request being sent; null until the call is made. */
    public Request.Builder getRequestBuilder() {
        return mBuilder;
    }

    public void put(String key, String value) {
        mValues.put(key, value);
    }

    void prepare(Request.Builder builder) {
        mBuilder = builder;
        for (Map.Entry<String, String> e : mValues.entrySet()) {
            builder.header(e.getKey(), e.getValue());
        }
        RequestContext context = new RequestContext(builder);
        for (RequestFilter filter : mBeforeFilters) {
            filter.filter(context);
        }
    }
}
