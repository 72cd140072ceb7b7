package com.synovan.walgo.utils;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean hasLength(CharSequence s) {
        return s != null && s.length() > 0;
    }

    public static boolean isEmpty(CharSequence s) {
        return !hasLength(s);
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static long parseLong(String s, long defaultValue) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Reads the whole asset as UTF-8 text. A missing or unreadable asset is reported as a
     * WalletRuntimeException.
     */
    public static String assetAsString(AssetManager am, String fileName) {
        InputStream in = null;
        try {
            in = am.open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new WalletRuntimeException("Failed to read asset " + fileName, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
