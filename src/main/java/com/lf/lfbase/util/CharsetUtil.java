/*
 * Converts a string by encoding it to bytes in the charset named by from, then decoding those
 * bytes with the charset named by to. A null or empty name means the platform default charset.
 */
package com.lf.lfbase.util;

public final class CharsetUtil {
    public static String convertCharset(String str, String from, String to) {
        // Null and whitespace-only input come back unchanged. An unsupported charset name is
        // caught, its stack trace is printed, and null is returned.
        if (str == null || str.trim().equalsIgnoreCase("")) {
            return str;
        }

        String ret = null;
        try {
            byte[] bytes = null;
            if (from == null || from.isEmpty()) {
                bytes = str.getBytes();
            } else {
                bytes = str.getBytes(from);
            }

            if (to == null || to.isEmpty()) {
                ret = new String(bytes);
            } else {
                ret = new String(bytes, to);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

}
