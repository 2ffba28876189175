/*
 * Parses a scan reply whose first two elements are numbers, joined into a "position-cursor"
 * string, followed by values decoded through the codec.
 */
package com.jd.jim.cli.protocol;

import com.jd.jim.cli.serializer.JimCodec;

import java.nio.ByteBuffer;

/**
 * scan key output.
 *
 */
public class KeyScanResultOutput<K, V> extends CommandOutput<K, V, KeyScanResult<V>> {
    private Long position;
    private Long cursor;

    public KeyScanResultOutput(JimCodec<K, V> codec) {
        super(codec, new KeyScanResult<V>());
    }

    @Override
    public void set(ByteBuffer  bytes) {
        // Which header field is still null tells which element comes next, so one instance parses
        // just one reply.
        if(position == null){
            position = convertByteBufferToLong(bytes);
            return;
        }
        if(cursor == null){
            cursor = convertByteBufferToLong(bytes);
            // Example: 3 and 120 give 3-120. 0 and 0 give 0-0 and mark the scan finished.
            output.setCursor(position + "-"+ cursor);
            if(position == 0 && cursor == 0){
                output.setFinished(true);
            }
            return;
        }

        // Null elements after the header are skipped.
        if(bytes != null){
            output.getResult().add(codec.decodeValue(bytes));
        }
    }

    @Override
    public CommandOutput<K, V, KeyScanResult<V>> mirror() {
        return new KeyScanResultOutput<K, V>(codec);
    }

}
