/*
 * Result of a Request: success flag, error text, status code, headers, body stream and data
 * length.
 */
package com.alibaba.doraemon.request;

import java.util.Map;

public interface Response {
    boolean isSuccess();

    String getErrorDescription();

    int getStatusCode();

    Map<String, String> getResponseHeaders();

    String getResponseHeader(String key);

    RequestInputStream getResponseBody();

    long dataLength();
}
