package com.jd.jim.cli.jobs;

import com.jd.jim.cli.Cluster;
import com.jd.jim.cli.StandInsRule;
import com.jd.jim.cli.core.DefaultClusterHolder;
import com.jd.jim.cli.exception.JimException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;

import static com.jd.jim.cli.StandInsRule.shard;
import static com.jd.jim.cli.StandInsRule.topology;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 21: layout changes reach a running client through the config stand-in's long poll.
 */
public class LayoutChangeTest {

    @Rule
    public StandInsRule standIns = new StandInsRule();

    @Test
    public void newCurrentLayoutMovesKeysAndClosesDroppedNodes() throws Exception {
        Cluster cluster = DefaultClusterHolder.getSingleton(standIns.param());
        // Bucket 10000 starts on shard 2.
        String key = cluster.getRouteKeyByBucketNo(10000);
        cluster.set(key, "before");
        assertEquals("before", standIns.redisCli(standIns.master(2), "GET", key));
        // Before the change the client holds connections to shard 2's master.
        assertTrue(clients(standIns.master(2)) > 0);

        // Shard 1 takes every bucket; shard 2 and its nodes leave the layout.
        standIns.setCurrent(topology(shard(1, 0, 16383, standIns.master(1), standIns.replica(1))));
        standIns.publish();
        long deadline = System.currentTimeMillis() + 10000;
        while (!cluster.getShardInfo(10000).getMaster().equals(standIns.master(1))) {
            assertTrue("the new layout did not arrive", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        cluster.set(key, "after");
        assertEquals("after", standIns.redisCli(standIns.master(1), "GET", key));
        // The client moves routing only, not data: the old value stays on the dropped master.
        assertEquals("before", standIns.redisCli(standIns.master(2), "GET", key));
        assertEquals("after", cluster.get(key));
        assertEquals(1, cluster.allShard().size());
        // Shares the deadline above; the dropped node's connections close after the layout switch,
        // not necessarily with it.
        while (clients(standIns.master(2)) > 0) {
            assertTrue("the connection to a dropped node stayed open", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    @Test
    public void movedCommandIsResentToItsNewShard() throws Exception {
        Cluster cluster = DefaultClusterHolder.getSingleton(standIns.param());
        String key = cluster.getRouteKeyByBucketNo(10000);
        cluster.set(key, "old");

        // A temp layout hands buckets 8192-12287 to shard 1; the fronts now answer MOVED for them.
        standIns.setTemp(topology(shard(1, 0, 12287, standIns.master(1), standIns.replica(1)),
                shard(2, 12288, 16383, standIns.master(2), standIns.replica(2))));
        standIns.publish();
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                // Fails with a second MOVED until the client holds the temp layout.
                cluster.set(key, "new");
                break;
            } catch (JimException beforeTempLayout) {
                assertTrue("the moved command was not resent", System.currentTimeMillis() < deadline);
                Thread.sleep(20);
            }
        }
        assertEquals("new", standIns.redisCli(standIns.master(1), "GET", key));
        assertEquals("old", standIns.redisCli(standIns.master(2), "GET", key));
        assertEquals("new", cluster.get(key));
        // The resent command took the temp layout as the current one.
        assertEquals(standIns.master(1), cluster.getShardInfo(10000).getMaster());
        // The thread that resent it keeps no JVM alive.
        int resenders = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Jim-SlotsMovedProcessor")) {
                assertTrue(thread.isDaemon());
                resenders++;
            }
        }
        // Exactly one resender thread exists.
        assertEquals(1, resenders);
    }

    /**
     * Client connections the redis-server behind a node holds, besides redis-cli's own.
     */
    private int clients(String node) throws Exception {
        Matcher matcher = Pattern.compile("connected_clients:(\\d+)").matcher(standIns.redisCli(node, "INFO", "clients"));
        assertTrue(matcher.find());
        // Subtracts the connection redis-cli opens for this INFO call.
        return Integer.parseInt(matcher.group(1)) - 1;
    }
}
