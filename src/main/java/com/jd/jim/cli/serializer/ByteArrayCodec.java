/*
 * Key and value types are both byte[], so no serializer from jimContext is read: what the caller
 * passes is what goes out, and replies come back as raw bytes.
 */
package com.jd.jim.cli.serializer;

import com.jd.jim.cli.core.JimContext;

import java.nio.ByteBuffer;

/**
 * Passes byte arrays through unchanged; decoding copies the reply bytes, null stays null.
 */
public class ByteArrayCodec extends JimCodec<byte[], byte[]> {

    public ByteArrayCodec(JimContext jimContext) {
        super(jimContext);
    }

    @Override
    public byte[] decodeKey(ByteBuffer bytes) {
        // A fresh copy, so later changes to the buffer's contents do not show in the returned
        // array.
        return getBytes(bytes);
    }

    @Override
    public byte[] decodeValue(ByteBuffer bytes) {
        return getBytes(bytes);
    }

    @Override
    public byte[] encodeKey(byte[] key) {
        // The caller's own array, not a copy.
        return key;
    }

    @Override
    public byte[] encodeValue(byte[] value) {
        return value;
    }
}
