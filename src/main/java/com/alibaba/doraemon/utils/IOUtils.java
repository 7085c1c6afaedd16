/*
 * Stream and hashing helpers. They read a whole stream into a decoded string, copy one stream to
 * another in 4096-byte chunks, close a Closeable while logging failures instead of throwing, and
 * compute a lowercase hex MD5 of a string. inputStreamToString calls close in its finally block,
 * so the caller's stream ends up closed after reading. Failures in the string and MD5 helpers are
 * logged and turned into fallback return values, while copy lets IOException propagate.
 */
package com.alibaba.doraemon.utils;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.doraemon.DoraemonLog;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;

public class IOUtils {
    private static final int BUFFER_SIZE = 4096;
    
    /**
     * Reads one byte at a time through a BufferedInputStream into a growable buffer of initial
     * capacity 50, then decodes the bytes with charSet. Any exception is logged and "" is
     * returned. Closing the wrapper in finally also closes the caller's stream.
     */
    public static String inputStreamToString(InputStream inputStream,String charSet){
        
        BufferedInputStream bfIptStream = null;
        byte[] data = null;
        String result = "";
        try{
            bfIptStream = new BufferedInputStream(inputStream);
            ByteArrayBuffer btAryBuffer = new ByteArrayBuffer(50);
            int tmpBt = 0;
            while((tmpBt = bfIptStream.read()) != -1){
                btAryBuffer.append((byte)tmpBt);
            }
            data = btAryBuffer.toByteArray();
            result = EncodingUtils.getString(data, charSet);
        }catch(Exception e){
            Log.e("IOUtils", "inputStreamToString Exception: " + e.getMessage(), e);
        }finally{
            IOUtils.close(bfIptStream);
        }
        
        return result;
    }

    /**
     * Same as the two-argument form with the charset fixed to UTF-8.
     */
    public static String inputStreamToString(InputStream inputStream){
        return inputStreamToString(inputStream, "UTF-8");
    }

    /**
     * Stops at end of input and closes neither stream; the caller owns both.
     */
    public static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] b = new byte[BUFFER_SIZE];
        int read;
        while ((read = input.read(b)) != -1) {
            output.write(b, 0, read);
        }
    }

    /**
     * A null argument is ignored and an IOException from close is only logged, so this can run in
     * a finally block without masking an earlier exception.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException exp) {
                Log.e("IOUtils", "Could not close stream", exp);
            }
        }
    }
    
    /**
     * Get a md5 string from String.
     *
     * @param string
     * @return string as digest
     */
    public static String md5(String string) {
        // A null or empty input is returned unchanged, and so is any input whose digest throws, so
        // callers get either a hash or the original text.
        if (!TextUtils.isEmpty(string)) {
            byte[] hash;

            try {
                hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
            } catch (NoSuchAlgorithmException e) {
                DoraemonLog.d("IOUtils", "MD5 should be supported");
                return string;
            } catch (UnsupportedEncodingException e) {
                DoraemonLog.d("IOUtils", "UTF-8 should be supported");
                return string;
            } catch(Exception e) {
                DoraemonLog.d("IOUtils", "" + e.getMessage());
                return string;
            }

            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Pads bytes below 0x10 with a leading zero, because toHexString(0x0A) gives "a"
                // and the result should read "0a". This keeps a 16-byte MD5 at 32 characters.
                if ((b & 0xFF) < 0x10) {
                    hex.append("0");
                }
                hex.append(Integer.toHexString(b & 0xFF));
            }
            string = hex.toString();
        }

        return string;
    }
}
