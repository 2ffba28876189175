/*
 * Takes two integer replies. The first becomes the result, true only for exactly 1. The second is
 * the completed sync count, checked together with the result against syncNum.
 */
package com.jd.jim.cli.protocol;

import com.jd.jim.cli.serializer.JimCodec;

/*****
 * 命令的同步结果类型：boolean和integer
 * @param <K>
 * @param <V>
 */
public class SyncIntegerToBooleanOutput<K, V> extends CommandOutput<K, V, Boolean> {

    private int syncNum;
    private int completedSyncNum;

    public SyncIntegerToBooleanOutput(JimCodec<K, V> codec, int syncNum) {
        super(codec, null);
        this.syncNum = syncNum;
    }

    @Override
    public void set(long integer) {
        if(output == null) {
            // For example, 1 gives true, while 0 and 2 both give false.
            this.output = integer == 1;
            return;
        }
        this.completedSyncNum = (int)integer;
        SyncResult<Boolean> reply = new SyncResult<Boolean>(this.output, completedSyncNum);
        checkSyncNumber(reply, syncNum);
    }

    @Override
    public CommandOutput<K, V, Boolean> mirror() {
        return new SyncIntegerToBooleanOutput<K, V>(codec, syncNum);
    }
}
