/*
 * Adds the current access token to outgoing requests as a "token" header through one shared
 * filter.
 */
package com.alibaba.wukong.auth;

import com.laiwang.idl.client.RequestContext;
import com.laiwang.idl.client.RequestFilter;

/**
 * Request filters that carry the sign-in state.
 */
public class AuthFilters {

    private static final RequestFilter BEFORE_FILTER = new RequestFilter() {
        @Override
        public void filter(RequestContext context) {
            // Without a token the request goes out as it is.
            String token = AuthService.getInstance().getAccessToken();
            if (token != null) {
                context.getRequestBuilder().header("token", token);
            }
        }
    };

    private AuthFilters() {
    }

    public static RequestFilter getBeforeFilter() {
        return BEFORE_FILTER;
    }
}
