/*
 * Contract for one Doraemon registry entry: init receives the application context, getArtifact
 * hands out the object.
 */
package com.alibaba.doraemon;

import android.content.Context;

public interface ArtifactFetcher {
    Object getArtifact();

    void init(Context context);
}
