package io.selvedex.sdk.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodings of the wire protocol. encrypt (request bodies) and encode (the UDP ping) are plain
 * Base64 of the UTF-8 bytes, without line breaks, so a receiver reads them back with any Base64
 * decoder. decrypt hands its input back unchanged.
 */
public final class CipherUtils {
    private CipherUtils() {}

    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String encrypt(String text) {
        return encode(text);
    }

    public static String decrypt(String text) {
        return text;
    }
}
