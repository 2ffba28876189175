/*
 * Takes two integer replies. The first becomes the Long result, and the second is the completed
 * sync count, which is wrapped with the result in a SyncResult and checked against syncNum.
 */
package com.jd.jim.cli.protocol;

import com.jd.jim.cli.serializer.JimCodec;

public class SyncIntegerOutput<K, V> extends CommandOutput<K, V, Long> {

    private int syncNum;
    private int completedSyncNum;

    public SyncIntegerOutput(JimCodec<K, V> codec, int syncNum) {
        super(codec, null);
        this.syncNum = syncNum;
    }

    @Override
    public void set(long integer) {
        // A null output marks that no reply has come yet.
        if(output == null) {
            this.output = integer;
            return;
        }
        this.completedSyncNum = (int)integer;
        SyncResult<Long> reply = new SyncResult<Long>(this.output, completedSyncNum);
        checkSyncNumber(reply, syncNum);
    }

    @Override
    public CommandOutput<K, V, Long> mirror() {
        return new SyncIntegerOutput<K, V>(codec, syncNum);
    }
}
