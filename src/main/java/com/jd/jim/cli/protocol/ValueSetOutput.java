/*
 * Decodes each reply through the codec into a HashSet, so equal values collapse into one and
 * arrival order is not kept.
 */
package com.jd.jim.cli.protocol;

import com.jd.jim.cli.serializer.JimCodec;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

/******* 实现Set<V>命令的输出 *******/
public class ValueSetOutput<K, V> extends CommandOutput<K, V, Set<V>> {

    public ValueSetOutput(JimCodec<K, V> codec) {
        super(codec, new HashSet<V>());
    }

    @Override
    public void set(ByteBuffer bytes) {
        // Null replies add a single null element.
        output.add(bytes == null ? null : codec.decodeValue(bytes));
    }

    @Override
    public CommandOutput<K, V, Set<V>> mirror() {
        return new ValueSetOutput<K, V>(codec);
    }
}
