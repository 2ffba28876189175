package com.jd.jim.cli;

import com.jd.jim.cli.command.CommandsForBinary;
import com.jd.jim.cli.command.CommandsForObject;
import com.jd.jim.cli.command.CommandsForString;
import com.jd.jim.cli.protocol.CommandType;
import com.jd.jim.cli.protocol.ScanOptions;

import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * The client of one space, got from DefaultClusterHolder.getSingleton. Each command is routed by
 * its key to the shard that owns it; multi-key commands either span shards or need keys of one
 * shard (a shared key tag).
 */
public interface Cluster extends CommandsForString, CommandsForBinary, CommandsForObject {

    /**
     * The async, pipeline and transaction clients route by key as this cluster does.
     */
    AsyncClient asyncClient();

    PipelineClient pipelineClient();

    TransactionClient transactionClient();

    /**
     * Closes the client; later commands throw IllegalOperationException.
     */
    void destroy();

    /**
     * Sends a raw command; args[0] is the key that picks the shard, the rest follow it.
     */
    Object sendCommand(CommandType type, byte[]... args) throws ExecutionException, InterruptedException;

    /**
     * Scans every bucket of the space, options.getConcurrent() threads at a time, and hands each
     * page of keys to the callback. The future completes with true when all threads are done.
     */
    Future<Boolean> scan(ScanOptions options, ScanCallback<byte[]> callback);

    String getRouteKeyByBucketNo(int bucketNo);

    /**
     * The bucket the key routes to; getShardInfo(bucketNo) gives the shard whose range holds it.
     */
    int getBucketNoByRouteKey(byte[] key);

    /**
     * The shard whose range [from, to] contains bucketNo.
     */
    ExposedShard getShardInfo(long bucketNo);

    ExposedShard getShardInfo(byte[] key);

    /**
     * A set, so shards with equal range and nodes appear once.
     */
    Set<ExposedShard> allShard();
}
