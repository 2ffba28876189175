/*
 * Collects a scan reply. The first value received is read as the cursor, and every later one is
 * decoded and appended as a value. A cursor of 0 marks the scan finished.
 */
package com.jd.jim.cli.protocol;

import com.jd.jim.cli.serializer.JimCodec;

import java.nio.ByteBuffer;

/********* 实现JIMSCAN命令的输出 *****/
public class ScanResultOutput<K,V> extends CommandOutput<K, V, ScanResult<V>> {

    private Long cursor;

    public ScanResultOutput(JimCodec<K, V> codec) {
        super(codec, new ScanResult<V>());
    }

    @Override
    public void set(ByteBuffer bytes) {
        if(cursor == null) {
            cursor = convertByteBufferToLong(bytes);
            output.setCursor(cursor);
            if(cursor == 0L) {
                output.setFinished(true);
            }
            return;
        }
        // Null replies stay as null entries.
        output.getResult().add(bytes == null ? null : codec.decodeValue(bytes));
    }

    @Override
    public CommandOutput<K, V, ScanResult<V>> mirror() {
        return new ScanResultOutput<K, V>(codec);
    }
}
