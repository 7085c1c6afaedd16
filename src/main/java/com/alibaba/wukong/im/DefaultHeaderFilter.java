/*
 * Shared request filter that sets the "dt" header to "p" and a request timeout on each request it
 * is attached to; BaseImRequest adds the instance from getInstance.
 */
package com.alibaba.wukong.im;

import com.laiwang.idl.client.RequestContext;
import com.laiwang.idl.client.RequestFilter;

public class DefaultHeaderFilter implements RequestFilter {

    private static DefaultHeaderFilter instance;

    private DefaultHeaderFilter() {}

    public static DefaultHeaderFilter getInstance()
    {
        if(instance == null)
            instance = new DefaultHeaderFilter();
        return instance;
    }

    @Override
    public void filter(RequestContext context) {
        context.getRequestBuilder().header("dt", "p");
        //默认20s超时
        context.getRequestBuilder().timeout(20000);
    }

}
