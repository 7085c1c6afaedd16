/*
 * Any push given to this listener clears the stored login through AuthProvider.kickout; the uri
 * and payload are not read.
 */
package com.alibaba.wukong.auth;

import com.laiwang.protocol.android.PushListener;

/**
 * Receives the server's "/push/kickout": this connection was signed out, so the login is dropped
 * and KICKOUT broadcast.
 */
class KickoutHandler implements PushListener {

    private final AuthProvider mProvider;

    KickoutHandler(AuthProvider provider) {
        mProvider = provider;
    }

    @Override
    public void onPush(String uri, Object payload) {
        mProvider.kickout();
    }
}
