// Stand-in for com.laiwang.protocol.media.MediaIdEncodingException (IM connection library, not served).
package com.laiwang.protocol.media;

public class MediaIdEncodingException extends Exception {
    public MediaIdEncodingException(String message) {
        super(message);
    }
}
