/*
 * Creates the ImageMagicianImpl in init from the application context. Before Doraemon.init
 * getArtifact returns null; afterwards it returns the same instance until init runs for another
 * application.
 */
package com.alibaba.doraemon.impl.image;

import android.content.Context;

import com.alibaba.doraemon.ArtifactFetcher;
import com.alibaba.wukong.im.ImageMagicianImpl;

public class ImageFetcher implements ArtifactFetcher {
    private ImageMagicianImpl magician;

    @Override
    public Object getArtifact() {
        return magician;
    }

    @Override
    public void init(Context context) {
        magician = new ImageMagicianImpl(context);
    }
}
