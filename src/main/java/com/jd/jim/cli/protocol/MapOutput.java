package com.jd.jim.cli.protocol;

import com.jd.jim.cli.serializer.JimCodec;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * A flat array of key, value, key, value ... read into a map, e.g. the reply of HGETALL.
 *
 * @param <K> Key type.
 * @param <V> Value type.
 */
public class MapOutput<K, V> extends CommandOutput<K, V, Map<K, V>> {

    private K key;

    public MapOutput(JimCodec<K, V> codec) {
        // Starts as an empty map, so an empty array gives an empty map rather than null.
        super(codec, new HashMap<K, V>());
    }

    @Override
    public void set(ByteBuffer bytes) {
        // Elements alternate key then value; key holds the key until its value arrives.
        if (key == null) {
            key = codec.decodeKey(bytes);
            return;
        }
        // A repeated key replaces the earlier value, as HashMap.put does.
        output.put(key, (bytes == null) ? null : codec.decodeValue(bytes));
        key = null;
    }

    @Override
    public CommandOutput<K, V, Map<K, V>> mirror() {
        return new MapOutput<K, V>(codec);
    }
}
