/*
 * Reads replies in pairs, a member decoded through the codec and then its score as text, and adds
 * each pair as a tuple to an insertion-ordered set.
 */
package com.jd.jim.cli.protocol;

import com.jd.jim.cli.serializer.JimCodec;

import java.nio.ByteBuffer;
import java.util.LinkedHashSet;
import java.util.Set;

/******* 实现Set<ZSetTuple<V>>命令的输出, 并且输出result是有序的，保证输入与输出是一致的 *******/
public class ZSetTupleSetOutput<K, V> extends CommandOutput<K, V, Set<ZSetTuple<V>>> {

    private V value;

    public ZSetTupleSetOutput(JimCodec<K, V> codec) {
        super(codec, new LinkedHashSet<ZSetTuple<V>>());
    }

    @Override
    public void set(ByteBuffer bytes) {
        // Replies a, 1.5, b, 2 give tuples (a, 1.5) then (b, 2.0).
        if(value == null) {
            value = codec.decodeValue(bytes);
            return;
        }
        Double score = Double.parseDouble(decodeAscii(bytes));
        output.add(new ZSetTuple<V>(value, score));
        value = null;
    }

    @Override
    public CommandOutput<K, V, Set<ZSetTuple<V>>> mirror() {
        return new ZSetTupleSetOutput<K, V>(codec);
    }
}
