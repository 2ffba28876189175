/*
 * Keeps the latest reply of any kind as an Object. A status OK becomes the string "OK", other bulk
 * replies are decoded as ASCII, integers are boxed as Long, and a multi-bulk header stores its
 * element count.
 */
package com.jd.jim.cli.protocol;

import com.jd.jim.cli.serializer.JimCodec;
import com.jd.jim.cli.util.SafeEncoder;

import java.nio.ByteBuffer;

/**
 * Value output.
 *
 */
public class ObjectOutput<K, V> extends CommandOutput<K, V, Object> {

    private static final ByteBuffer OK = SafeEncoder.buffer("OK");

    public ObjectOutput(JimCodec<K, V> codec) {
        super(codec, new Object());
    }

    @Override
    public void set(ByteBuffer bytes) {
        // Each call overwrites the output, so for several elements only the last one remains.
        output = OK.equals(bytes) ? "OK" : decodeAscii(bytes);
    }

    @Override
    public void set(long integer) {
        output = integer;
    }

    @Override
    public void set(Object object) {
        output = object;
    }

    @Override
    public void multi(int count) {
        output = count;
    }

    @Override
    public CommandOutput<K, V, Object> mirror() {
        return new ObjectOutput<K, V>(codec);
    }
}
