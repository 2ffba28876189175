/*
 * Appends each reply to a list as ASCII text, not through the codec, keeping arrival order.
 */
package com.jd.jim.cli.protocol;

import com.jd.jim.cli.serializer.JimCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/***** 实现List<String>命令的输出 ******/
public class StringListOutput<K, V> extends CommandOutput<K, V, List<String>> {

    public StringListOutput(JimCodec<K, V> codec) {
        super(codec, new ArrayList<String>());
    }

    @Override
    public void set(ByteBuffer bytes) {
        // A null reply becomes a null element, so positions stay aligned.
        output.add(bytes == null ? null : decodeAscii(bytes));
    }

    @Override
    public CommandOutput<K, V, List<String>> mirror() {
        return new StringListOutput<K, V>(codec);
    }
}
