// Stand-in for com.laiwang.protocol.core.Request (IM connection library, not served): one request of the connection:
// a url, headers, a payload (encoded by MarshalCodec) and a timeout in ms.
package com.laiwang.protocol.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Request {
    private final String mUrl;
    private final Map<String, String> mHeaders;
    private final Object mPayload;
    private final long mTimeout;

    private Request(Builder b) {
        mUrl = b.mUrl;
        mHeaders = Collections.unmodifiableMap(new LinkedHashMap<String, String>(b.mHeaders));
        mPayload = b.mPayload;
        mTimeout = b.mTimeout;
    }

    public String url() {
        return mUrl;
    }

    public Map<String, String> headers() {
        return mHeaders;
    }

    public Object payload() {
        return mPayload;
    }

    public long timeout() {
        return mTimeout;
    }

    public static final class Builder {
        private final String mUrl;
        private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
        private Object mPayload;
        private long mTimeout = 20000;

        public Builder(String url) {
            mUrl = url;
        }

        public String url() {
            return mUrl;
        }

        public Builder header(String name, String value) {
            mHeaders.put(name, value);
            return this;
        }

        /** Sets a header only where the request has none of that name yet. */
        public Builder defaultHeaders(Map<String, String> headers) {
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    if (!mHeaders.containsKey(e.getKey())) {
                        mHeaders.put(e.getKey(), e.getValue());
                    }
                }
            }
            return this;
        }

        public Builder timeout(long millis) {
            mTimeout = millis;
            return this;
        }

        public Builder payload(Object payload) {
            mPayload = payload;
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}
