/*
 * Pluggable decoding step set through ImageMagician.setDecoder, turning an ImageInputStream for a
 * URL and display mode into a drawable.
 */
package com.alibaba.doraemon.image;

import android.graphics.drawable.BitmapDrawable;

public interface ImageDecoder {
    /**
     * Returns null when the stream cannot be decoded.
     */
    BitmapDrawable decode(ImageInputStream in, String url, int displayMode);
}
