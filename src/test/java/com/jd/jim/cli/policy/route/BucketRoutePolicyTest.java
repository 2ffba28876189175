/*
 * Tests BucketRoutePolicy with shards built in memory. Two shards splitting the 16384 buckets at
 * 8192 must route each key to the shard whose range holds its bucket. Layouts with a gap or an
 * overshoot must be refused with IllegalArgumentException.
 */
package com.jd.jim.cli.policy.route;

import com.jd.jim.cli.topology.Bucket;
import com.jd.jim.cli.topology.Instance;
import com.jd.jim.cli.topology.Shard;
import com.jd.jim.cli.util.SafeEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

public class BucketRoutePolicyTest {

    /**
     * One shard holding the single bucket range from..to, with its master as its only instance;
     * the valid split 0–8191 plus 8192–16383 treats both ends as inclusive.
     */
    private static Shard shard(String name, int port, int from, int to) {
        Bucket bucket = new Bucket();
        bucket.setFrom(from);
        bucket.setTo(to);
        Instance master = new Instance("127.0.0.1", port);
        return new Shard(name, master, Collections.singletonList(master), Collections.singletonList(bucket));
    }

    @Test
    public void routesKeysToTheShardOwningTheirBucket() {
        Shard low = shard("low", 1, 0, 8191);
        Shard high = shard("high", 2, 8192, 16383);
        BucketRoutePolicy policy = new BucketRoutePolicy(Arrays.asList(low, high));
        // For each of the 50 keys, the policy's own bucket number decides which shard is expected.
        for (int i = 0; i < 50; i++) {
            byte[] key = SafeEncoder.encode("key-" + i);
            int bucket = policy.getBucketNoByRouteKey(key);
            assertSame(bucket < 8192 ? low : high, policy.getShard(key));
        }
    }

    @Test
    public void refusesRangesThatDoNotCoverExactly16384Buckets() {
        List<List<Shard>> wrong = new ArrayList<List<Shard>>();
        // Bucket 8191 is owned by neither shard, leaving a gap.
        wrong.add(Arrays.asList(shard("a", 1, 0, 8190), shard("b", 2, 8192, 16383)));
        // Shard b reaches 16384, one past the last bucket.
        wrong.add(Arrays.asList(shard("a", 1, 0, 8191), shard("b", 2, 8192, 16384)));
        for (List<Shard> shards : wrong) {
            try {
                new BucketRoutePolicy(shards);
                fail("accepted " + shards);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
