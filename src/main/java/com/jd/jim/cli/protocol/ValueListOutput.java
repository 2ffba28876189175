/*
 * Decodes each reply through the codec and appends it to a list in arrival order.
 */
package com.jd.jim.cli.protocol;

import com.jd.jim.cli.serializer.JimCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/***** 实现List<V>命令的输出 ******/
public class ValueListOutput<K, V> extends CommandOutput<K, V, List<V>> {

    public ValueListOutput(JimCodec<K, V> codec) {
        super(codec, new ArrayList<V>());
    }

    @Override
    public void set(ByteBuffer bytes) {
        // Null replies are kept as null elements rather than dropped.
        output.add(bytes == null ? null : codec.decodeValue(bytes));
    }

    @Override
    public CommandOutput<K, V, List<V>> mirror() {
        return new ValueListOutput<K, V>(codec);
    }
}
