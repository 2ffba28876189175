/*
 * Checks that multi-key commands split their keys by bucket across both shards and still answer in
 * key order. Ten string keys are sorted into shard1 or shard2 by whether their bucket is below
 * 8192. They are written with one mSetString, read back with mGet and mGetPartReturn, and
 * spot-checked on each shard's master through redisCli. Binary keys then go through mSet, mGet and
 * del. Last, shard 2's master is stopped, and mGetPartReturn must throw an exception that carries
 * shard 1's remaining values and lists shard 2's remaining keys as failed.
 */
package com.jd.jim.cli.jobs;

import com.jd.jim.cli.Cluster;
import com.jd.jim.cli.StandInsRule;
import com.jd.jim.cli.core.DefaultClusterHolder;
import com.jd.jim.cli.exception.MultiKeysReturnException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Job 11: multi-key commands across shards.
 */
public class MultiKeyTest {

    /**
     * A per-method rule, so JUnit applies it around this test alone.
     */
    @Rule
    public StandInsRule standIns = new StandInsRule();

    @Test
    public void multiKeyCommandsSpanShardsAndReturnThePartThatCameBack() throws Exception {
        Cluster cluster = DefaultClusterHolder.getSingleton(standIns.param());
        // Insertion order keeps values() aligned with the keys array built from keySet(), which
        // the mGet comparisons rely on.
        Map<String, String> values = new LinkedHashMap<String, String>();
        List<String> shard1 = new ArrayList<String>();
        List<String> shard2 = new ArrayList<String>();
        for (int i = 0; i < 10; i++) {
            values.put("multi" + i, "value" + i);
            (cluster.getBucketNoByRouteKey(("multi" + i).getBytes("UTF-8")) < 8192 ? shard1 : shard2).add("multi" + i);
        }
        // If all ten names hashed to one half, neither the cross-shard path nor the
        // partial-failure split would be exercised.
        assertTrue(shard1.size() > 0 && shard2.size() > 0);
        cluster.mSetString(values);
        String[] keys = values.keySet().toArray(new String[0]);
        // The values come back in request order even though the keys were sent to two shards.
        assertEquals(new ArrayList<String>(values.values()), cluster.mGet(keys));
        assertEquals(new ArrayList<String>(values.values()), cluster.mGetPartReturn(keys));
        // A key that does not exist takes a null in its own slot, between the two found values.
        assertEquals(Arrays.asList("value0", null, "value1"), cluster.mGet("multi0", "missing", "multi1"));
        // Each key reached the redis-server of its own shard.
        assertEquals(values.get(shard1.get(0)), standIns.redisCli(standIns.master(1), "GET", shard1.get(0)));
        // Shard2's keys are expected on master(2), matching the bucket split above.
        assertEquals(values.get(shard2.get(0)), standIns.redisCli(standIns.master(2), "GET", shard2.get(0)));

        // byte[] keys hash by identity, which works here because every key is a distinct array.
        Map<byte[], byte[]> binary = new LinkedHashMap<byte[], byte[]>();
        byte[][] binaryKeys = new byte[10][];
        for (int i = 0; i < 10; i++) {
            binaryKeys[i] = ("binary" + i).getBytes("UTF-8");
            // Each value is 0xff then i, e.g. {0xff, 3}; a lone 0xff is never valid UTF-8, so the
            // bytes must pass through unchanged.
            binary.put(binaryKeys[i], new byte[]{(byte) 0xff, (byte) i});
        }
        cluster.mSet(binary);
        List<byte[]> got = cluster.mGet(binaryKeys);
        for (int i = 0; i < 10; i++) {
            assertArrayEquals(new byte[]{(byte) 0xff, (byte) i}, got.get(i));
        }
        // del reports how many keys it removed, here all ten.
        assertEquals(Long.valueOf(10), cluster.del(binaryKeys));
        assertNull(cluster.get(binaryKeys[0]));
        // Only two of the three keys exist, so the count is 2.
        assertEquals(Long.valueOf(2), cluster.del(shard1.get(0), shard2.get(0), "missing"));
        // The first key of each shard is gone now, so it is dropped from the expected map before
        // the keys are rebuilt.
        values.remove(shard1.get(0));
        values.remove(shard2.get(0));
        keys = values.keySet().toArray(new String[0]);

        // With shard 2's master stopped, the keys of shard 1 still come back.
        standIns.launcher().stopRedis(standIns.master(2));
        // A normal return would mean the stopped shard was not noticed.
        try {
            cluster.mGetPartReturn(keys);
            fail("mGetPartReturn answered with a node stopped");
        } catch (MultiKeysReturnException e) {
            // The partial map is looked up with String keys below, one entry per shard 1 key that
            // answered.
            Map<?, ?> part = e.getDetailTrace().getPartReturnValue();
            Set<Object> failed = new HashSet<Object>();
            for (MultiKeysReturnException.MultiKeysReturnError<?> error : e.getDetailTrace().getErrors()) {
                failed.addAll(error.getErrorKeys());
            }
            // One fewer than shard1's size, because shard1.get(0) was deleted above.
            assertEquals(shard1.size() - 1, part.size());
            for (String key : shard1.subList(1, shard1.size())) {
                assertEquals(values.get(key), part.get(key));
            }
            // The failed keys are exactly shard 2's keys that were still present.
            assertEquals(new HashSet<Object>(shard2.subList(1, shard2.size())), failed);
        }
    }
}
