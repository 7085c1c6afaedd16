/*
 * Request filter that sets a fixed timeout on each request; a zero or negative constructor value
 * keeps the 20000 ms default.
 */
package com.alibaba.wukong.im;

import com.laiwang.idl.client.RequestContext;
import com.laiwang.idl.client.RequestFilter;

public class TimeoutFilter implements RequestFilter {

	private long timeoutMillis = 20000;

	public TimeoutFilter(long timeoutMillis) {
		if (timeoutMillis > 0)
			this.timeoutMillis = timeoutMillis;
	}

	@Override
	public void filter(RequestContext context) {
		context.getRequestBuilder().timeout(timeoutMillis);
	}

}
