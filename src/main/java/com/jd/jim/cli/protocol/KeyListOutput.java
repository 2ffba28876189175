/*
 * Adds each bulk reply, decoded by the codec as a key, to an ArrayList, keeping reply order and
 * duplicates. mirror returns a fresh empty list output.
 */
package com.jd.jim.cli.protocol;

import com.jd.jim.cli.serializer.JimCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * List of keys output.
 *
 */
public class KeyListOutput<K, V> extends CommandOutput<K, V, List<K>> {

    public KeyListOutput(JimCodec<K, V> codec) {
        super(codec, new ArrayList<K>());
    }

    @Override
    public void set(ByteBuffer bytes) {
        output.add(codec.decodeKey(bytes));
    }

    @Override
    public CommandOutput<K, V, List<K>> mirror() {
        return new KeyListOutput<K, V>(codec);
    }
}
