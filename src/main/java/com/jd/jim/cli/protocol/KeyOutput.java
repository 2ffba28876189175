/*
 * Decodes one bulk reply into a key through the codec, or null for a null reply. mirror gives a
 * fresh output with the same codec.
 */
package com.jd.jim.cli.protocol;

import com.jd.jim.cli.serializer.JimCodec;

import java.nio.ByteBuffer;

/**
 * Key output.
 *
 */
public class KeyOutput<K, V> extends CommandOutput<K, V, K> {

    public KeyOutput(JimCodec<K, V> codec) {
        super(codec, null);
    }

    @Override
    public void set(ByteBuffer bytes) {
        output = (bytes == null) ? null : codec.decodeKey(bytes);
    }

    @Override
    public CommandOutput<K, V, K> mirror() {
        return new KeyOutput<K, V>(codec);
    }
}
