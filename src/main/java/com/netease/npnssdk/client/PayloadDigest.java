/*
 * Digests strings with MD5 and converts stored values between String and UTF-8 bytes. init must
 * run before digest: it creates the single shared MD5 instance once, and digest reuses it under
 * the class lock because one MessageDigest cannot serve two threads at once. The byte conversions
 * need no setup and map null to null.
 */
package com.netease.npnssdk.client;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests of stored keys and payloads, and the UTF-8 form of stored values.
 */
public class PayloadDigest {

    private static final String tag = Logger.tagFor(PayloadDigest.class);

    /**
     * Stays null until init succeeds; a failed lookup is only logged.
     */
    private static MessageDigest md5 = null;

    public static synchronized void init(Context context) {
        if (md5 != null) {
            return;
        }
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Logger.logError(tag, "NoSuchAlgorithmException:" + e.getMessage());
        }
    }

    public static synchronized String digest(String text) {
        return DeviceInfo.bytesToHex(md5.digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static byte[] toBytes(String value) {
        return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
    }

    public static String fromBytes(byte[] value) {
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }
}
