package com.jd.jim.cli.protocol;

import com.jd.jim.cli.serializer.JimCodec;

import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.Map;

/**
 * A [key, value] pair, e.g. the reply of BLPOP. A nil reply (timeout) gives null.
 *
 * @param <K> Key type.
 * @param <V> Value type.
 */
public class KeyValueOutput<K, V> extends CommandOutput<K, V, Map.Entry<K, V>> {

    private K key;

    public KeyValueOutput(JimCodec<K, V> codec) {
        // Output stays null until a value arrives, so a nil reply gives null.
        super(codec, null);
    }

    @Override
    public void set(ByteBuffer bytes) {
        // The first element is the key, the second the value.
        if (key == null) {
            key = (bytes == null) ? null : codec.decodeKey(bytes);
            return;
        }
        V value = (bytes == null) ? null : codec.decodeValue(bytes);
        output = new AbstractMap.SimpleEntry<K, V>(key, value);
    }

    @Override
    public CommandOutput<K, V, Map.Entry<K, V>> mirror() {
        // A fresh instance with the same codec and no key read yet.
        return new KeyValueOutput<K, V>(codec);
    }
}
