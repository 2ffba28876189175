package com.jd.jim.cli.jobs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jd.jim.cli.Cluster;
import com.jd.jim.cli.StandInsRule;
import com.jd.jim.cli.core.DefaultClusterHolder;
import com.jd.mlaas.jimdb.profiler.Profiler;

import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 23: local cache; job 25: profiler collect. Each test publishes the whole settings it needs
 * before it builds its client.
 */
public class LocalCacheAndProfilerTest {

    /**
     * One rule instance is shared by both tests.
     */
    @ClassRule
    public static StandInsRule standIns = new StandInsRule();

    @Test
    public void localCacheAnswersKeysOfItsPrefixes() throws Exception {
        // No expire and no maxMemory: the defaults apply.
        JSONObject localCacheConfig = new JSONObject();
        // Only keys starting with "hot" are expected to be cached; the "cold" keys are read from
        // the server.
        localCacheConfig.put("keyPrefixs", new JSONArray(Arrays.<Object>asList("hot")));
        publish("useLocalCache", true, "localCacheConfig", localCacheConfig);
        Cluster cluster = DefaultClusterHolder.getSingleton(standIns.param());
        for (String key : new String[] {"hot:s", "cold:s"}) {
            // Write, then read through the client so a cacheable key is held locally, then change
            // it on the server behind the client.
            cluster.set(key, "v1");
            assertEquals("v1", cluster.get(key));
            standIns.redisCli(masterOf(cluster, key), "SET", key, "v2");
        }
        for (String key : new String[] {"hot:h", "cold:h"}) {
            cluster.hSet(key, "f", "v1");
            assertEquals("v1", cluster.hGet(key, "f"));
            standIns.redisCli(masterOf(cluster, key), "HSET", key, "f", "v2");
        }
        // Hot keys still give v1 from the cache, while cold keys give the server's v2.
        assertEquals("v1", cluster.get("hot:s"));
        assertEquals("v1", cluster.hGet("hot:h", "f"));
        assertEquals("v2", cluster.get("cold:s"));
        assertEquals("v2", cluster.hGet("cold:h", "f"));
        // A field of a cached key that was never read is asked of the server.
        standIns.redisCli(masterOf(cluster, "hot:h"), "HSET", "hot:h", "g", "v");
        assertTrue(cluster.hExists("hot:h", "g"));

        // A later settings change (a new prefix, still without expire and maxMemory) reaches the
        // running client.
        localCacheConfig.put("keyPrefixs", new JSONArray(Arrays.<Object>asList("hot", "warm")));
        publish("useLocalCache", true, "localCacheConfig", localCacheConfig);
        String warm = "warm:s";
        long deadline = System.currentTimeMillis() + 10000;
        // Each round writes "a", reads it, and changes the server to "b"; a second read equal to
        // the first means the warm key now comes from the cache, and an uncached read returns "b"
        // instead.
        while (true) {
            cluster.set(warm, "a");
            String first = cluster.get(warm);
            standIns.redisCli(masterOf(cluster, warm), "SET", warm, "b");
            if (first.equals(cluster.get(warm))) {
                break;
            }
            assertTrue("the new prefix was not cached", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    @Test
    public void collectRecordsEachCommandsNode() throws Exception {
        // No pairs: base settings only, with collect off.
        publish();
        Cluster plain = DefaultClusterHolder.getSingleton(standIns.param());
        String key1 = plain.getRouteKeyByBucketNo(100);
        String key2 = plain.getRouteKeyByBucketNo(10000);
        // Buckets 100 and 10000 lie on different masters; without collect, commands leave these
        // counts unchanged.
        long shard1 = Profiler.count(standIns.master(1));
        long shard2 = Profiler.count(standIns.master(2));
        plain.set(key1, "v");
        plain.get(key2);
        assertEquals(shard1, Profiler.count(standIns.master(1)));
        assertEquals(shard2, Profiler.count(standIns.master(2)));

        // Collect is read when the client is fetched, so a new client is taken: set and get of
        // key1 add 2 on master 1, and get of key2 adds 1 on master 2.
        publish("collect", true);
        Cluster collecting = DefaultClusterHolder.getSingleton(standIns.param());
        collecting.set(key1, "v");
        assertEquals("v", collecting.get(key1));
        collecting.get(key2);
        assertEquals(shard1 + 2, Profiler.count(standIns.master(1)));
        assertEquals(shard2 + 1, Profiler.count(standIns.master(2)));
    }

    /**
     * Replaces the settings with the stand-ins' base ones plus the given name/value pairs.
     */
    private static void publish(Object... pairs) throws Exception {
        // Clearing first means a setting left over from an earlier test cannot carry over;
        // useKeyTag is always false.
        standIns.settings().clear();
        standIns.settings().put("useKeyTag", false);
        // Pairs alternate name then value; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            standIns.settings().put((String) pairs[i], pairs[i + 1]);
        }
        standIns.publish();
    }

    private static String masterOf(Cluster cluster, String key) {
        // The key is encoded with the platform default charset before routing.
        return cluster.getShardInfo(key.getBytes()).getMaster();
    }
}
