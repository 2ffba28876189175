package com.jd.jim.cli.protocol;

import com.jd.jim.cli.serializer.JimCodec;

import java.nio.ByteBuffer;

/**
 * Raw bytes of a bulk reply, e.g. DUMP. A nil reply gives null.
 *
 * @param <K> Key type.
 * @param <V> Value type.
 */
public class ByteArrayOutput<K, V> extends CommandOutput<K, V, byte[]> {

    public ByteArrayOutput(JimCodec<K, V> codec) {
        super(codec, null);
    }

    @Override
    public void set(ByteBuffer bytes) {
        // The bytes are copied because the buffer is a view into the reused read buffer. A nil
        // reply leaves the output null.
        output = toBytes(bytes);
    }

    @Override
    public CommandOutput<K, V, byte[]> mirror() {
        // Returns a new, empty output of the same kind; the current result is not carried over.
        return new ByteArrayOutput<K, V>(codec);
    }
}
