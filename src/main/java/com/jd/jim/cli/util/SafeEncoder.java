package com.jd.jim.cli.util;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * UTF-8 conversions for keys and protocol words, and the route key used for sharding. Null
 * passes through as null.
 */
public abstract class SafeEncoder {

    public static final Charset UTF8 = Charset.forName("UTF-8");

    private static final byte TAG_BEGIN = '{';
    private static final byte TAG_END = '}';

    public static byte[] encode(String str) {
        return str == null ? null : str.getBytes(UTF8);
    }

    public static String encode(byte[] data) {
        return data == null ? null : new String(data, UTF8);
    }

    /**
     * A fresh buffer over the UTF-8 bytes, so two buffers of the same text are equal.
     */
    public static ByteBuffer buffer(String str) {
        return ByteBuffer.wrap(encode(str));
    }

    /**
     * The bytes hashed to choose a shard; see {@link #extractRouteKey(byte[], boolean)}.
     */
    public static byte[] extractRouteKey(String key, boolean useKeyTag) {
        return extractRouteKey(encode(key), useKeyTag);
    }

    /**
     * Without key tags this is the whole key. With key tags it is the part between the first '{'
     * and the next '}' when that part is non-empty, else the whole key; so "{user1}.name" and
     * "{user1}.age" route alike. The braces are single bytes in UTF-8, so String and byte[] keys
     * give the same result.
     */
    public static byte[] extractRouteKey(byte[] key, boolean useKeyTag) {
        if (!useKeyTag || key == null) {
            return key;
        }
        int begin = indexOf(key, TAG_BEGIN, 0);
        if (begin < 0) {
            return key;
        }
        // The '}' is searched only after the '{', so "}a{b}" gives "b".
        int end = indexOf(key, TAG_END, begin + 1);
        // An unclosed '{' or an empty tag "{}" falls back to the whole key, e.g. "{}x" routes as
        // "{}x".
        if (end < 0 || end == begin + 1) {
            return key;
        }
        // Only the first tag counts: "{a}{b}" gives "a"; the result is a copy.
        return Arrays.copyOfRange(key, begin + 1, end);
    }

    private static int indexOf(byte[] data, byte b, int from) {
        for (int i = from; i < data.length; i++) {
            if (data[i] == b) {
                return i;
            }
        }
        return -1;
    }
}
