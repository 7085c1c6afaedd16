/*
 * Image decoder that turns the stream into a BitmapDrawable without scaling or cropping; url and
 * displayMode are never read.
 */
package com.alibaba.wukong.im;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.image.ImageDecoder;
import com.alibaba.doraemon.image.ImageInputStream;

/**
 * Decodes the image as it is, for every display mode. The bytes are asked for once: a stream too
 * large for bytes is decoded as a stream. Returns null when nothing could be decoded.
 */
public class DefaultImageDecoder implements ImageDecoder {

    @Override
    public BitmapDrawable decode(ImageInputStream in, String url, int displayMode) {
        byte[] bytes = in.read2Bytes();
        // BitmapFactory returns null for data it cannot decode, and that null becomes the method's
        // null result below.
        Bitmap bitmap = bytes != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length)
                : BitmapFactory.decodeStream(in);
        // The application context's Resources set the drawable's target density.
        return bitmap == null ? null : new BitmapDrawable(Doraemon.getContext().getResources(), bitmap);
    }
}
