/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as hex text.
 */
package com.obretor.expressquery.util;

import java.security.MessageDigest;

public class MD5Util {

    /**
     * The MD5 of the text as 32 lower-case hex digits.
     */
    public static String encode(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // The & 0xff mask turns the signed byte into 0 to 255, and %02x pads it to two
                // digits. For example, byte -1 becomes "ff" and byte 10 becomes "0a".
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            // A null text throws NullPointerException inside the try, so it is also wrapped here.
            throw new IllegalStateException(e);
        }
    }
}
