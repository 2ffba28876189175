/*
 * Expects a text reply, parsed into a Double as the result, and then an integer reply giving the
 * completed sync count. The integer reply wraps the result and that count in a SyncResult and
 * hands it to checkSyncNumber with the expected syncNum.
 */
package com.jd.jim.cli.protocol;

import com.jd.jim.cli.serializer.JimCodec;

import java.nio.ByteBuffer;

/*****
 * 同步结果类型：Double
 * @param <K>
 * @param <V>
 */
public class SyncDoubleOutput<K, V> extends CommandOutput<K, V, Double> {

    private int syncNum;
    private int completedSyncNum;

    public SyncDoubleOutput(JimCodec<K, V> codec, int syncNum) {
        super(codec, null);
        this.syncNum = syncNum;
    }

    @Override
    public void set(long integer) {
        completedSyncNum = (int)integer;
        SyncResult<Double> reply = new SyncResult<Double>(this.output, completedSyncNum);
        checkSyncNumber(reply, syncNum);
    }

    @Override
    public CommandOutput<K, V, Double> mirror() {
        return new SyncDoubleOutput<K, V>(codec, syncNum);
    }

    @Override
    public void set(ByteBuffer bytes) {
        this.output = Double.parseDouble(decodeAscii(bytes));
    }
}
