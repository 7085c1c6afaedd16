/*
 * InputStream subtype that adds a size check and a whole-content byte array read;
 * ImageMagician.getImageCache returns it and ImageDecoder.decode consumes it.
 */
package com.alibaba.doraemon.image;

import java.io.InputStream;

public abstract class ImageInputStream extends InputStream {
    public abstract boolean isTooLarge2Bytes();

    public abstract byte[] read2Bytes();
}
