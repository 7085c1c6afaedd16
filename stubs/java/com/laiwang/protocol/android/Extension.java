// Stand-in for com.laiwang.protocol.android.Extension (IM connection library, not served): what the app supplies to
// the connection. LWP adds cacheHeaders to every request and authHeaders and vipParams to the authUri request.
package com.laiwang.protocol.android;

import java.net.URI;
import java.util.List;
import java.util.Map;

public abstract class Extension {
    protected abstract Map<String, String> vipParams();

    public abstract URI defaultServerURI();

    public abstract Map<String, byte[]> pubkeys();

    public abstract String vhost();

    public abstract Map<String, String> cacheHeaders();

    public abstract Map<String, String> authHeaders();

    public abstract List<String> noAuthUris();

    public abstract void tokenRequired();

    public abstract void tokenInvalid();

    public abstract void tokenAuthResult(TokenListener.AuthResult authResult);

    public abstract String authUri();
}
