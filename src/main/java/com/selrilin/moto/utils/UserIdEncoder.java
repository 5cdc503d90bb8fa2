/*
 * Turns a user id into Base64 of its UTF-8 bytes on one line, so "1" becomes "MQ==".
 */
package com.selrilin.moto.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes a user id for the chat screen (Base64 of its UTF-8 bytes).
 */
public class UserIdEncoder {

    public static String encode(String id) {
        return Base64.encodeToString(id.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
