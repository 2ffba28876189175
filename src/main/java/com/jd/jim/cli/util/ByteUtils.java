package com.jd.jim.cli.util;

import java.nio.ByteBuffer;

/**
 * Conversions for raw commands, whose keys and values are plain Objects.
 */
public abstract class ByteUtils {

    /**
     * A copy of the buffer's remaining bytes as a byte[]; null gives null.
     */
    public static Object getObject(ByteBuffer buffer) {
        if (buffer == null) {
            return null;
        }
        byte[] bytes = new byte[buffer.remaining()];
        // duplicate() has its own position, so the caller's buffer position and limit stay
        // unchanged.
        buffer.duplicate().get(bytes);
        return bytes;
    }

    /**
     * A byte[] is returned as it is; anything else is written as the UTF-8 bytes of its text, so a
     * String gives the same bytes SafeEncoder.encode routes by.
     */
    public static byte[] toByteArray(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof byte[]) {
            return (byte[]) obj;
        }
        // E.g. the Long 42 is sent as the two bytes of "42".
        return SafeEncoder.encode(String.valueOf(obj));
    }
}
