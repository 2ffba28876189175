package com.jd.jim.cli.jobs;

import com.jd.jim.cli.Cluster;
import com.jd.jim.cli.StandInsRule;
import com.jd.jim.cli.core.DefaultClusterHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 20: reads from replicas, chosen by the settings' {@code readStrategy} copy ids and strategy;
 * GETs are counted per redis-server with {@code INFO commandstats}.
 */
public class ReplicaReadsTest {

    @Rule
    public StandInsRule standIns = new StandInsRule();

    @Test
    public void readsReachTheConfiguredCopiesAndFailOver() throws Exception {
        // Default strategy: every read starts at the first listed copy, the replica.
        Cluster cluster = clusterReading("s,m", null);
        // Twenty keys are enough to reach both shards, so both replicas get reads.
        List<String> keys = new ArrayList<String>();
        for (int i = 0; i < 20; i++) {
            keys.add("read" + i);
            cluster.set("read" + i, "value" + i);
        }
        // Without waiting, a replica read could miss a key just written to its master.
        standIns.awaitReplication(1);
        standIns.awaitReplication(2);
        // Counting starts here, so only the reads below are counted.
        resetStats();
        for (int i = 0; i < keys.size(); i++) {
            assertEquals("value" + i, cluster.get(keys.get(i)));
        }
        // "s,m" lists the replica first, so the default strategy never reads a master.
        assertEquals(0, gets(standIns.master(1)) + gets(standIns.master(2)));
        assertTrue(gets(standIns.replica(1)) > 0 && gets(standIns.replica(2)) > 0);
        // Each of the 20 GETs is counted exactly once.
        assertEquals(keys.size(), gets(standIns.replica(1)) + gets(standIns.replica(2)));

        // With shard 1's replica stopped, its reads fall over to the master and still answer.
        String key1 = cluster.getRouteKeyByBucketNo(100);
        cluster.set(key1, "one");
        // key1 is written before the replica stops, so the master holds it.
        standIns.launcher().stopRedis(standIns.replica(1));
        resetStats();
        for (int i = 0; i < 5; i++) {
            assertEquals("one", cluster.get(key1));
        }
        // All 5 reads fall over to master 1.
        assertEquals(5, gets(standIns.master(1)));

        // Round robin alternates between the listed copies.
        cluster = clusterReading("m,s", "roundrobin");
        // Bucket 10000 is on shard 2, whose replica still runs.
        String key2 = cluster.getRouteKeyByBucketNo(10000);
        resetStats();
        for (int i = 0; i < 10; i++) {
            cluster.get(key2);
        }
        // Ten alternating reads split 5 and 5.
        assertEquals(5, gets(standIns.master(2)));
        assertEquals(5, gets(standIns.replica(2)));

        // Random reaches both copies.
        cluster = clusterReading("m,s", "random");
        resetStats();
        for (int i = 0; i < 40; i++) {
            cluster.get(key2);
        }
        assertTrue(gets(standIns.master(2)) > 0 && gets(standIns.replica(2)) > 0);
        assertEquals(40, gets(standIns.master(2)) + gets(standIns.replica(2)));
    }

    /**
     * A new client whose settings read from the given copies with the given strategy.
     */
    private Cluster clusterReading(String copyIds, String strategy) throws Exception {
        standIns.readStrategy(copyIds, strategy);
        // A new param gives a new client that reads the strategy just published.
        return DefaultClusterHolder.getSingleton(standIns.param());
    }

    private void resetStats() throws Exception {
        for (String node : new String[] {standIns.master(1), standIns.replica(1), standIns.master(2), standIns.replica(2)}) {
            standIns.redisCli(node, "CONFIG", "RESETSTAT");
        }
    }

    /**
     * The GET calls the redis-server behind a node counted since the last reset.
     */
    private int gets(String node) throws Exception {
        Matcher matcher = Pattern.compile("cmdstat_get:calls=(\\d+)").matcher(standIns.redisCli(node, "INFO", "commandstats"));
        // With no GET since the reset, INFO has no cmdstat_get line, so the count is 0.
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }
}
