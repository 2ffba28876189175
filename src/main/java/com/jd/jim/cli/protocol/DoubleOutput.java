/*
 * Parses a bulk reply as an ASCII decimal into a Double, leaving null for a null reply. Text that
 * is not a number makes parseDouble throw NumberFormatException.
 */
package com.jd.jim.cli.protocol;

import com.jd.jim.cli.serializer.JimCodec;

import java.nio.ByteBuffer;

public class DoubleOutput <K, V>  extends CommandOutput<K, V, Double> {


    public DoubleOutput(JimCodec<K, V> codec) {
        super(codec, null);
    }

    @Override
    public void set(ByteBuffer bytes) {
        output = (bytes == null) ? null : Double.parseDouble(decodeAscii(bytes));
    }

    @Override
    public CommandOutput<K, V, Double> mirror() {
        return new DoubleOutput<K,V>(codec);
    }
}
