/*
 * Turns a status reply into a Boolean, then pairs it with the completed sync count from a later
 * integer reply and checks the pair against syncNum.
 */
package com.jd.jim.cli.protocol;

import com.jd.jim.cli.serializer.JimCodec;

import java.nio.ByteBuffer;

/*****
 * 命令的同步结果类型：boolean和ok
 * @param <K>
 * @param <V>
 */
public class SyncOkToBooleanOutput<K, V> extends CommandOutput<K, V, Boolean> {

    private int syncNum;

    private int completedSyncNum;

    public SyncOkToBooleanOutput(JimCodec<K, V> codec, int syncNum) {
        super(codec, null);
        this.syncNum = syncNum;
    }

    @Override
    public void set(long integer) {
        completedSyncNum = (int)integer;
        SyncResult<Boolean> reply = new SyncResult<Boolean>(this.output, completedSyncNum);
        checkSyncNumber(reply, syncNum);
    }

    @Override
    public CommandOutput<K, V, Boolean> mirror() {
        return new SyncOkToBooleanOutput<K, V>(codec, syncNum);
    }

    @Override
    public void set(ByteBuffer bytes) {
        // True only when the text equals OK ignoring case, so ok gives true and QUEUED gives
        // false.
        this.output = "OK".equalsIgnoreCase(decodeAscii(bytes)) ? true : false;
    }
}
