/*
 * Collects a scored scan reply. The first value is the cursor; after it, values alternate between
 * a member, held in value, and its score, which completes one tuple.
 */
package com.jd.jim.cli.protocol;

import com.jd.jim.cli.serializer.JimCodec;

import java.nio.ByteBuffer;

public class ScoredValueScanOutput<K,V> extends CommandOutput<K, V, ScanResult<ZSetTuple<V>>> {

    private Long cursor;

    /**
     * Member waiting for its score; it is cleared after each tuple so the next reply is read as a
     * member.
     */
    private V value;

    public ScoredValueScanOutput(JimCodec<K, V> codec) {
        super(codec, new ScanResult<ZSetTuple<V>>());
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
        if(value == null) {
            value = codec.decodeValue(bytes);
            return;
        }
        double score = Double.parseDouble(decodeAscii(bytes));
        output.getResult().add(new ZSetTuple<V>(value, score));
        value = null;
    }

    @Override
    public CommandOutput<K, V, ScanResult<ZSetTuple<V>>> mirror() {
        return new ScoredValueScanOutput<K, V>(codec);
    }

}
