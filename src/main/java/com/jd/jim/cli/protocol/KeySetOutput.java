/*
 * Adds each bulk reply, decoded by the codec as a key, to a HashSet, so duplicates collapse and
 * order is lost. mirror returns a fresh empty set output.
 */
package com.jd.jim.cli.protocol;

import com.jd.jim.cli.serializer.JimCodec;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * Set of keys output.
 *
 */
public class KeySetOutput<K, V> extends CommandOutput<K, V, Set<K>> {

    public KeySetOutput(JimCodec<K, V> codec) {
        super(codec, new HashSet<K>());
    }

    @Override
    public void set(ByteBuffer bytes) {
        output.add(codec.decodeKey(bytes));
    }

    @Override
    public CommandOutput<K, V, Set<K>> mirror() {
        return new KeySetOutput<K, V>(codec);
    }
}
