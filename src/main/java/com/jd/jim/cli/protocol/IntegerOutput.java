package com.jd.jim.cli.protocol;

import com.jd.jim.cli.serializer.JimCodec;

import java.nio.ByteBuffer;

/**
 * Integer output. A nil reply, e.g. ZRANK of a missing member, gives null.
 *
 * @param <K> Key type.
 * @param <V> Value type.
 */
public class IntegerOutput<K, V> extends CommandOutput<K, V, Long> {

    public IntegerOutput(JimCodec<K, V> codec) {
        super(codec, null);
    }

    @Override
    public void set(long integer) {
        // An integer reply such as :5 arrives here already parsed.
        output = integer;
    }

    @Override
    public void set(ByteBuffer bytes) {
        // A bulk reply carrying a number is parsed as ASCII text. Nil gives null, not 0.
        output = convertByteBufferToLong(bytes);
    }

    @Override
    public CommandOutput<K, V, Long> mirror() {
        return new IntegerOutput<K, V>(codec);
    }
}
