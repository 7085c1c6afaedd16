// Stand-in for com.laiwang.idl.service.ResultError (IM connection library, not served): an error answer of the server.
package com.laiwang.idl.service;

public class ResultError {
    public String code;
    public String reason;

    public ResultError(String code, String reason) {
        this.code = code;
        this.reason = reason;
    }
}
