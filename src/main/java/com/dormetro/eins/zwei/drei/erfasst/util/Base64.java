/*
 * Thin wrapper over android.util.Base64: encoding gives one line without line breaks, and input
 * that cannot be decoded raises IOException instead of IllegalArgumentException.
 */
package com.dormetro.eins.zwei.drei.erfasst.util;

import java.io.IOException;

/**
 * Base64 of the platform (android.util.Base64), with the calls the app uses.
 */
public class Base64 {

    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String s) throws IOException {
        return decode(s, 0);
    }

    public static byte[] decode(String s, int options) throws IOException {
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
