/*
 * Converts a non-negative long into a base-62 string, most significant digit first, using the
 * digits, then the lowercase letters, then the uppercase letters. A static reverse lookup table is
 * also built when the class loads.
 */
package com.alibaba.wukong.im;

public class Base62 {

    private static final String ALPHABET_STR = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final int BASE = ALPHABET_STR.length();
    private static final char[] ALPHABET = ALPHABET_STR.toCharArray();
    /**
     * Sized to 123 so that 'z' (code 122), the highest character in the alphabet, is a valid
     * index.
     */
    private static final int[] DECODE_TABLE = new int[123];
    static {
        for (int i = 0; i < 122; ++i) {
            DECODE_TABLE[i] = -1;
        }
        for (int i = 0; i < BASE; ++i) {
            DECODE_TABLE[ALPHABET[i]] = i;
        }
    }

    public static String encode(long number) {
        if (number < 0) {
            throw new IllegalArgumentException("Number(Base62) must be positive: " + number);
        }
        if (number == 0) {
            return "0";
        }
        // Digits come out least significant first, so the buffer is reversed at the end: 125
        // yields '1' then '2' and returns "21".
        StringBuilder buf = new StringBuilder();
        while (number != 0) {
            buf.append(ALPHABET[(int) (number % BASE)]);
            number /= BASE;
        }
        return buf.reverse().toString();
    }
}
