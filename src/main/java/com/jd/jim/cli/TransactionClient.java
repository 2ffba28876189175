package com.jd.jim.cli;

import com.jd.jim.cli.command.CommandsForBinary;

/**
 * Runs MULTI/EXEC on one connection of the calling thread. All keys of a transaction must lie on
 * the shard named by shardKey, which is called first. Call close when done to give the connection
 * back.
 */
public interface TransactionClient extends CommandsForBinary {

    /**
     * Queues the following commands on the shard picked by shardKey.
     */
    void multi();

    /**
     * Runs the queued commands; the result is aborted when a watched key changed.
     */
    TransactionResult exec();

    void discard();

    /**
     * By the Redis rule, WATCH must come before multi.
     */
    void watch(byte[]... keys);

    void unwatch();

    /**
     * Picks the shard of the transaction by this key; call it before any other method.
     */
    void shardKey(byte[] shardKey);

    void close();
}
