/*
 * Parses a scan reply made of a cursor followed by alternating key and value elements, turning
 * each pair into a map entry. The first element sets the cursor, and a cursor of 0 marks the scan
 * finished.
 */
package com.jd.jim.cli.protocol;

import com.jd.jim.cli.serializer.JimCodec;

import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.Map;

/**
 * scan key output.
 *
 */
public class MapScanOutput<K, V> extends CommandOutput<K, V, ScanResult<Map.Entry<K, V>>> {
    private Long cursor;
    private K key;

    public MapScanOutput(JimCodec<K, V> codec) {
        super(codec, new ScanResult<Map.Entry<K, V>>());
    }

    @Override
    public void set(ByteBuffer bytes) {
        if(cursor == null){
            cursor = convertByteBufferToLong(bytes);
            output.setCursor(cursor);
            if(cursor == 0){
                output.setFinished(true);
            }
            return;
        }
        // A null key field means the next element is a key. It is cleared once its value is
        // stored, so elements pair up as key then value.
        if(key == null){
            key = codec.decodeKey(bytes);
            return;
        }
        // A null value element still yields an entry, with a null value.
        V value = (bytes == null) ? null : codec.decodeValue(bytes);
        Map.Entry<K, V> entry = new AbstractMap.SimpleEntry<K,V>(key,value);
        output.getResult().add(entry);
        key = null;
    }

    @Override
    public CommandOutput<K, V, ScanResult<Map.Entry<K, V>>> mirror() {
        return new MapScanOutput<K, V>(codec);
    }

}
