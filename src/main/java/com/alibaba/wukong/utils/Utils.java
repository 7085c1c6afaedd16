package com.alibaba.wukong.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

public class Utils {

	public static final String ALGORITHM_MD5 = "MD5";
	/**
	 * Create a hex-encoded digest from some data.
	 * 
	 * @param data
	 *            the data to digest
	 * 
	 * @return a String of hash code
	 */
	public static String digestToHex(byte[] data, String algorithm) {
		byte[] digestBytes = digest(data, algorithm);

		return bytes2Hex(digestBytes);
	}

	/**
	 * Create a digest from some data.
	 * 
	 * @param data
	 *            the data to digest
	 * @return a byte array with the result
	 */
	public static byte[] digest(byte[] data, String algorithm) {
		byte[] digestBytes = null;
		// Null data gives null instead of throwing. digestToHex then returns null as well.
		if (data == null) {
			return null;
		}
		try {
			MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
			digestBytes = messageDigest.digest(data);
		} catch (GeneralSecurityException e) {
			// An unknown algorithm name surfaces as an unchecked IllegalStateException.
			throw new IllegalStateException("Security exception", e);
		}
		return digestBytes;
	}

	/**
	 * 将二进制转换成16进制
	 */
	public static String bytes2Hex(byte[] src) {
		String ret = null;
		// An empty array returns null, not "".
		if (src != null && src.length > 0) {
			// Each byte becomes exactly two hex characters.
			StringBuilder stringBuilder = new StringBuilder(src.length << 1);
			for (int i = 0; i < src.length; i++) {
				// Values below 0x10 are padded so each byte keeps two characters: 0x0A gives "0a",
				// not "a".
				if ((src[i] & 0xFF) < 0x10) {
					stringBuilder.append('0');
				}
				stringBuilder.append(Integer.toHexString(src[i] & 0xFF));
			}
			ret = stringBuilder.toString();
		}
		return ret;
	}

	/**
	 * 16进制字符串转换为二进制
	 */
	public static byte[] hex2Bytes(String src) {
		byte[] ret = null;
		if (src != null && src.length() > 0) {
			// With an odd length the last character is ignored, so "abc" gives one byte, 0xab. A
			// non-hex pair throws NumberFormatException.
			int len = src.length() / 2;
			ret = new byte[len];
			for (int i = 0; i < len; i++) {
				int value = Integer.valueOf(src.substring(i * 2, i * 2 + 2), 16);
				// Values above 0x7F wrap to negative, so "ff" becomes -1.
				ret[i] = (byte) value;
			}
		}
		return ret;
	}

	public static String utf8Encode(String input) {
		if (null == input)
			return null;
		try {
			return URLEncoder.encode(input, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// This is reached only if UTF-8 is unsupported, in which case the input is returned
		// unencoded.
		return input;
	}
}
