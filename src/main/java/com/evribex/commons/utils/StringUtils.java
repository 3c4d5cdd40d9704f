package com.evribex.commons.utils;

import java.util.Arrays;

public class StringUtils {

    /**
     * Two lowercase hex digits a byte, e.g. {1, -1} gives "01ff". A null array gives "".
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    /**
     * Same length and bytes. Two nulls are equal; a null and an array are not.
     */
    public static boolean isEquals(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }
}
