package com.synovan.walgo.utils;

/**
 * Standard-alphabet Base64 with padding and no line breaks. Decoding skips line breaks and other
 * characters outside the alphabet; malformed input is reported as a WalletRuntimeException.
 */
public final class Base64 {

    private Base64() {
    }

    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String base64) {
        try {
            return android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new WalletRuntimeException("Invalid base64 data", e);
        }
    }
}
