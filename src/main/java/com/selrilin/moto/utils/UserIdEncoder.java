package com.selrilin.moto.utils;

import android.util.Base64;

/**
 * Encodes a user id for the chat screen (Base64 of its UTF-8 bytes).
 */
public class UserIdEncoder {

    public static String encode(String id) {
        return Base64.encodeToString(id.getBytes(java.nio.charset.StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
