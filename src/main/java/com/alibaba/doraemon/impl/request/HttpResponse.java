/*
 * Response built by RequestImpl for failures and for downloads the cache client did not serve
 * back. Success means only having a body, so a 2xx download counts as success even when it is
 * empty.
 */
package com.alibaba.doraemon.impl.request;

import com.alibaba.doraemon.request.RequestInputStream;
import com.alibaba.doraemon.request.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * A response held in memory: a failure with its status code and message, or a body not served
 * from the cache.
 */
class HttpResponse implements Response {
    private final int statusCode;
    private final String errorDescription;
    private final Map<String, String> headers;
    private final OutInputStream body;

    HttpResponse(int statusCode, String errorDescription) {
        // Failure form: no body, and an empty header map, so getResponseHeader returns null
        // instead of throwing.
        this(statusCode, errorDescription, new HashMap<String, String>(), null);
    }

    HttpResponse(int statusCode, String errorDescription, Map<String, String> headers, OutInputStream body) {
        this.statusCode = statusCode;
        this.errorDescription = errorDescription;
        this.headers = headers;
        this.body = body;
    }

    @Override
    public boolean isSuccess() {
        return body != null;
    }

    @Override
    public String getErrorDescription() {
        return errorDescription;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public Map<String, String> getResponseHeaders() {
        return headers;
    }

    @Override
    public String getResponseHeader(String key) {
        return headers.get(key);
    }

    @Override
    public RequestInputStream getResponseBody() {
        return body;
    }

    @Override
    public long dataLength() {
        // -1 marks a response without a body; RequestImpl.load treats a cached response with a
        // negative length as incomplete and drops it.
        return body == null ? -1 : body.length();
    }
}
