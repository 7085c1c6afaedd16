// Stand-in for com.laiwang.idl.client.RequestHandler (IM connection library, not served): answer of one IDL call.
package com.laiwang.idl.client;

import com.laiwang.idl.service.ResultError;

public interface RequestHandler<T> {
    void onSuccess(T result);

    void caught(ResultError error, Throwable cause);
}
