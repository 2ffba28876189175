package com.jd.jim.cli.protocol;

import com.jd.jim.cli.serializer.JimCodec;

import java.nio.ByteBuffer;

/**
 * {@link CommandOutput} implementation outputting a boolean. Used to parse 1 or 0 responses.
 *
 * @param <K> Key type.
 * @param <V> Value type.
 */
public class BooleanOutput<K, V> extends CommandOutput<K, V, Boolean> {

    public BooleanOutput(JimCodec<K, V> codec) {
        super(codec, null);
    }

    @Override
    public void set(long integer) {
        // Only the value 1 gives true. Any other integer, including 2, gives false.
        output = (integer == 1) ? Boolean.TRUE : Boolean.FALSE;
    }

    @Override
    public CommandOutput<K, V, Boolean> mirror() {
        return new BooleanOutput<K, V>(codec);
    }

    @Override
    public void set(ByteBuffer bytes) {
        // Any bulk reply that is not null counts as true, and a null reply gives false.
        this.output = (bytes != null) ? Boolean.TRUE : Boolean.FALSE;
    }
}
