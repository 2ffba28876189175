/*
 * Decodes a single reply through the codec. A null reply leaves a null result, and a later reply
 * replaces an earlier one.
 */
package com.jd.jim.cli.protocol;

import com.jd.jim.cli.serializer.JimCodec;

import java.nio.ByteBuffer;

/******* 实现V命令的输出  *************/
public class ValueOutput<K, V> extends CommandOutput<K, V, V> {

    public ValueOutput(JimCodec<K, V> codec) {
        super(codec, null);
    }

    @Override
    public void set(ByteBuffer bytes) {
        output = (bytes == null) ? null : codec.decodeValue(bytes);
    }

    @Override
    public CommandOutput<K, V, V> mirror() {
        return new ValueOutput<K, V>(codec);
    }
}
