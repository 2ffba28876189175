/*
 * Pairs a command's result with the sync count reported for it; the Sync*Output classes build one
 * when that count arrives.
 */
package com.jd.jim.cli.protocol;

/*******
 *
 * 作为异步操作命令的返回结果
 *
 */
public class SyncResult<T> {

    /** 操作的结果，类型不固定，取决于调用的命令 */
    protected T opResult;

    /** sync命令执行的状态 */
    protected int syncNumber;

    public SyncResult(T opResult, int syncNumber) {
        this.opResult = opResult;
        this.syncNumber = syncNumber;
    }

    /** 获取操作结果 */
    public T getOpResult() {
        return opResult;
    }

    public int getSyncNumber() {
        return syncNumber;
    }
}
