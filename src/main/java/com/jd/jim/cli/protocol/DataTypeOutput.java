/*
 * Decodes a bulk reply as an ASCII type name and maps it to a DataType through DataType.fromCode.
 * mirror gives a fresh output with the same codec.
 */
package com.jd.jim.cli.protocol;

import com.jd.jim.cli.serializer.JimCodec;

import java.nio.ByteBuffer;

public class DataTypeOutput<K, V> extends CommandOutput<K, V, DataType>{

    public DataTypeOutput(JimCodec<K, V> codec) {
        super(codec, null);
    }

    @Override
    public void set(ByteBuffer bytes) {
        String dataType = decodeAscii(bytes);
        output = DataType.fromCode(dataType);
    }

    @Override
    public CommandOutput<K, V, DataType> mirror() {
        return new DataTypeOutput<K, V>(codec);
    }
}
