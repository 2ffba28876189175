/*
 * Decodes each reply into a LinkedHashSet, so iteration follows first arrival and a repeated value
 * keeps its first position.
 */
package com.jd.jim.cli.protocol;

import com.jd.jim.cli.serializer.JimCodec;

import java.nio.ByteBuffer;
import java.util.LinkedHashSet;
import java.util.Set;

/******* 实现Set<V>命令的输出, 并且输出result是有序的，保证输入与输出是一致的 *******/
public class ValueZSetOutput<K, V> extends CommandOutput<K, V, Set<V>> {

    public ValueZSetOutput(JimCodec<K, V> codec) {
        super(codec, new LinkedHashSet<V>());
    }

    @Override
    public void set(ByteBuffer bytes) {
        // For replies a, b, a the set iterates a, b.
        output.add(bytes == null ? null : codec.decodeValue(bytes));
    }

    @Override
    public CommandOutput<K, V, Set<V>> mirror() {
        return new ValueZSetOutput<K, V>(codec);
    }
}
