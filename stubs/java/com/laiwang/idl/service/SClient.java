// Stand-in for com.laiwang.idl.service.SClient (IM connection library, not served): marker of IDL service interfaces.
package com.laiwang.idl.service;

public interface SClient {
}
