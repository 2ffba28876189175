/*
 * Checks the client lifecycle through DefaultClusterHolder. getSingleton returns the same Cluster
 * for the same param object and refuses a wrong token. A different param object for the same space
 * gets its own Cluster. After destroy(param), the first client throws IllegalOperationException
 * while the second keeps answering, even past a 3 s wait. A later getSingleton with the destroyed
 * param builds a fresh client that still reads the stored data.
 */
package com.jd.jim.cli.jobs;

import com.jd.jim.cli.Cluster;
import com.jd.jim.cli.DefaultUserParam;
import com.jd.jim.cli.StandInsRule;
import com.jd.jim.cli.core.DefaultClusterHolder;
import com.jd.jim.cli.exception.IllegalOperationException;
import com.jd.jim.cli.exception.JimException;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Job 1: start and stop a client.
 */
public class StartStopTest {

    @Rule
    public StandInsRule standIns = new StandInsRule();

    @Test
    public void startsStopsAndRestarts() throws Exception {
        // This exact param object is reused for the identity check, the destroy and the rebuild.
        DefaultUserParam param = standIns.param();
        Cluster cluster = DefaultClusterHolder.getSingleton(param);
        // Twenty keys are enough for both shards to receive some, as the DBSIZE checks confirm.
        for (int i = 0; i < 20; i++) {
            cluster.set("key" + i, "value" + i);
        }
        for (int i = 0; i < 20; i++) {
            assertEquals("value" + i, cluster.get("key" + i));
        }
        // The keys landed on both shards.
        assertTrue(Integer.parseInt(standIns.redisCli(standIns.master(1), "DBSIZE")) > 0);
        assertTrue(Integer.parseInt(standIns.redisCli(standIns.master(2), "DBSIZE")) > 0);
        // The same param object yields the same instance.
        assertSame(cluster, DefaultClusterHolder.getSingleton(param));

        DefaultUserParam wrong = standIns.param();
        // Only the token differs from a valid param.
        wrong.setToken("wrong");
        try {
            DefaultClusterHolder.getSingleton(wrong);
            fail("a wrong token built a client");
        } catch (JimException expected) {
        }

        // A second client of the space, with its own param, outlives the first one's destroy.
        Cluster other = DefaultClusterHolder.getSingleton(standIns.param());
        // A new param object gives a separate client even for the same space.
        assertNotSame(cluster, other);
        assertEquals("value2", other.get("key2"));
        DefaultClusterHolder.destroy(param);
        try {
            cluster.get("key1");
            fail("a destroyed client answered");
        } catch (IllegalOperationException expected) {
        }
        // A group shut down would stop once its 2 s quiet period passes without new tasks.
        Thread.sleep(3000);
        // If destroying the first client had stopped anything the second one relies on, this read
        // after the wait would fail.
        assertEquals("value2", other.get("key2"));
        Cluster fresh = DefaultClusterHolder.getSingleton(param);
        // The destroyed param now builds a new instance instead of returning the dead one.
        assertNotSame(cluster, fresh);
        assertEquals("value1", fresh.get("key1"));
    }
}
