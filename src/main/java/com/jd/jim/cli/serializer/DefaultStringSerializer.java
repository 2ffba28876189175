/*
 * Converts strings to bytes and back with one charset fixed at construction, UTF-8 by default;
 * null passes through as null both ways, and any runtime failure is rethrown as
 * SerializationException with its cause.
 */
package com.jd.jim.cli.serializer;

import com.jd.jim.cli.exception.SerializationException;

import java.nio.charset.Charset;

public class DefaultStringSerializer implements Serializer<String> {
    private final Charset charset;

    public DefaultStringSerializer() {
        this(Charset.forName("UTF-8"));
    }

    public DefaultStringSerializer(Charset charset) {
        this.charset = charset;
    }

    public byte[] serialize(String str) throws SerializationException {
        try {
            return str == null ? null : str.getBytes(this.charset);
        } catch (Exception ex) {
            throw new SerializationException("Serialize String to byte[] exception.", ex);
        }
    }

    public String deserialize(byte[] bytes) throws SerializationException {
        try {
            // Invalid byte sequences become replacement characters here rather than an exception,
            // so malformed input seldom reaches the catch.
            return bytes == null ? null : new String(bytes, this.charset);
        } catch (Exception ex) {
            throw new SerializationException("Deserialize byte[] to String exception.", ex);
        }
    }
}
