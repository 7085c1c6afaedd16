/*
 * Byte buffer that RequestImpl.load fills with write during a download and later reads as the
 * response body; writes append at count while reads advance position independently.
 */
package com.alibaba.doraemon.impl.request;

import com.alibaba.doraemon.request.RequestInputStream;

import java.util.Arrays;

/**
 * A growable buffer the request writes a body into, read back as the body. Any size is held, so
 * toBytes never gives null; reset rewinds to the start.
 */
public class OutInputStream extends RequestInputStream {
    private byte[] buffer = new byte[8192];
    private int count;
    private int position;

    void write(byte[] bytes, int offset, int length) {
        if (count + length > buffer.length) {
            // Grows to the larger of double the size and the exact need: with 8192 bytes and count
            // 8000, writing 500 gives 16384 and writing 20000 gives 28000.
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, count + length));
        }
        System.arraycopy(bytes, offset, buffer, count, length);
        count += length;
    }

    @Override
    public byte[] toBytes() {
        return Arrays.copyOf(buffer, count);
    }

    @Override
    public int length() {
        return count;
    }

    @Override
    public int read() {
        // Masking with 0xff yields 0 to 255, so a stored byte 0xFF is not mistaken for end of
        // stream.
        return position < count ? buffer[position++] & 0xff : -1;
    }

    @Override
    public int read(byte[] bytes, int offset, int length) {
        if (position >= count) {
            // A zero-length read at the end returns 0, as InputStream requires, rather than -1.
            return length == 0 ? 0 : -1;
        }
        int n = Math.min(length, count - position);
        System.arraycopy(buffer, position, bytes, offset, n);
        position += n;
        return n;
    }

    @Override
    public int available() {
        return count - position;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void reset() {
        position = 0;
    }
}
