/*
 * Decodes a bulk reply through the codec as the result, keeping null as null. It then pairs the
 * result with the completed sync count from an integer reply in a SyncResult checked against
 * syncNum.
 */
package com.jd.jim.cli.protocol;

import com.jd.jim.cli.serializer.JimCodec;

import java.nio.ByteBuffer;

public class SyncValueOutput<K, V> extends CommandOutput<K, V, V> {
    private int syncNum;
    private int completedSyncNum;

    public SyncValueOutput(JimCodec<K, V> codec, int syncNum) {
        super(codec, null);
        this.syncNum = syncNum;
    }

    @Override
    public void set(long integer) {
        this.completedSyncNum = (int)integer;
        // A count that arrives before the value is paired with null.
        SyncResult<V> reply = new SyncResult<V>(this.output, completedSyncNum);
        checkSyncNumber(reply, syncNum);
    }

    @Override
    public CommandOutput<K, V, V> mirror() {
        return new SyncValueOutput<K, V>(codec, syncNum);
    }

    @Override
    public void set(ByteBuffer bytes) {
        output = (bytes == null) ? null : codec.decodeValue(bytes);
    }
}
