package com.jd.jim.cli.serializer;

import com.jd.jim.cli.core.JimContext;
import com.jd.jim.cli.util.ByteUtils;

import java.nio.ByteBuffer;

/**
 * Turns keys and values into the bytes sent on the wire and decodes reply bytes back. Subclasses
 * may read the context's serializers through jimContext.
 */
public abstract class JimCodec<K, V> {

    /**
     * Only stored here; subclasses read it.
     */
    protected final JimContext jimContext;

    public JimCodec(JimContext jimContext) {
        this.jimContext = jimContext;
    }

    /**
     * Copies the buffer's remaining bytes without moving its position; null gives null.
     */
    protected byte[] getBytes(ByteBuffer buffer) {
        return (byte[]) ByteUtils.getObject(buffer);
    }

    public abstract K decodeKey(ByteBuffer bytes);

    public abstract V decodeValue(ByteBuffer bytes);

    /**
     * Each encode is read back by the matching decode, so the two must use the same byte form.
     */
    public abstract byte[] encodeKey(K key);

    public abstract byte[] encodeValue(V value);
}
