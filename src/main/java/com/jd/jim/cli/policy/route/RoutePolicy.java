package com.jd.jim.cli.policy.route;

import com.jd.jim.cli.topology.Shard;

import java.util.List;

/**
 * RoutePolicy said how to find a node.
 */
public interface RoutePolicy {

    /**
     * Get the given key match shard.
     * @param bucketNo  bucketNo
     * @return shard sinkNo
     */
    public Shard getShard(long bucketNo);



    /**
     * Get the given key match shard.
     * @param key bucket
     * @return shard sinkNo
     */
    public Shard getShard(byte[] key);

    /**
     * Get the given slot key for route.
     * @param slot bucket
     * @return key for route
     */
    public String getRouteKeyByBucketNo(int slot);

    /**
     * Compute Bucket with key for route.
     * @param keyBytes key
     * @return bucket
     */
    public int getBucketNoByRouteKey(byte[] keyBytes);

    /**
     * Get all survive shards.
     * @return survive shards
     */
    public List<Shard> allShards();
}
