/*
 * Two tests share one class-level environment, and each calls publish first so it replaces the
 * settings left by the other. The password test restarts shard 2's master and replica with
 * requirepass and masterauth. It writes and reads a key in bucket 10000, then republishes a wrong
 * password and expects the new client's root cause to be a WRONGPASS error. The reconnect test
 * publishes no password, stops and restarts shard 1's master, and retries set every 20 ms until it
 * succeeds or 20 s pass.
 */
package com.jd.jim.cli.jobs;

import com.google.common.base.Throwables;
import com.jd.jim.cli.Cluster;
import com.jd.jim.cli.StandInsRule;
import com.jd.jim.cli.core.DefaultClusterHolder;
import com.jd.jim.cli.exception.JimException;

import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Job 22: password; job 24: reconnect. The password test protects shard 2's redis-servers, the
 * reconnect test restarts shard 1's master; each publishes the whole settings it needs.
 */
public class PasswordAndReconnectTest {

    /**
     * Used as both requirepass and masterauth, so the replica can also authenticate to its master.
     */
    private static final String PASSWORD = "stand-in-secret";

    /**
     * A class rule: whatever one test does to the redis-servers is still there for the other.
     */
    @ClassRule
    public static StandInsRule standIns = new StandInsRule();

    @Test
    public void serverWithPasswordAnswersTheRightOne() throws Exception {
        for (String node : new String[] {standIns.master(2), standIns.replica(2)}) {
            standIns.launcher().redisArgs(node, "--requirepass", PASSWORD, "--masterauth", PASSWORD);
            standIns.launcher().startRedis(node);
        }
        publish(PASSWORD);
        Cluster cluster = DefaultClusterHolder.getSingleton(standIns.param());
        // A key whose bucket is 10000, read back on shard 2's master below.
        String key = cluster.getRouteKeyByBucketNo(10000);
        cluster.set(key, "secret");
        assertEquals("secret", cluster.get(key));
        // --no-auth-warning keeps redis-cli's password warning out of the returned output.
        assertEquals("secret", standIns.redisCli(standIns.master(2), "--no-auth-warning", "-a", PASSWORD, "GET", key));

        publish("wrong");
        // A client built after the new publish, so it carries the wrong password.
        Cluster wrong = DefaultClusterHolder.getSingleton(standIns.param());
        try {
            wrong.get(key);
            fail("a wrong password was let in");
        } catch (JimException expected) {
            // The root cause is the server's reply under the client's wrapping exceptions.
            assertTrue(Throwables.getRootCause(expected).getMessage().startsWith("WRONGPASS"));
        }
    }

    @Test
    public void commandsWorkAgainAfterTheNodeRestarts() throws Exception {
        publish(null);
        Cluster cluster = DefaultClusterHolder.getSingleton(standIns.param());
        // A key in bucket 100, later read directly from shard 1's master.
        String key = cluster.getRouteKeyByBucketNo(100);
        cluster.set(key, "first");
        assertEquals("first", cluster.get(key));

        standIns.launcher().stopRedis(standIns.master(1));
        standIns.launcher().startRedis(standIns.master(1));
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                cluster.set(key, "second");
                break;
            } catch (JimException reconnecting) {
                // Each failure is tolerated only until the deadline; after that the assertion
                // fails with the last error.
                assertTrue("no reconnect: " + reconnecting, System.currentTimeMillis() < deadline);
                Thread.sleep(20);
            }
        }
        assertEquals("second", cluster.get(key));
        assertEquals("second", standIns.redisCli(standIns.master(1), "GET", key));
    }

    /**
     * Settings with needPass and the given accessPass, or without a password when it is null.
     */
    private static void publish(String accessPass) throws Exception {
        // Clearing drops needPass and accessPass left by an earlier publish.
        standIns.settings().clear();
        standIns.settings().put("useKeyTag", false);
        if (accessPass != null) {
            standIns.settings().put("needPass", true);
            standIns.settings().put("accessPass", accessPass);
        }
        standIns.publish();
    }
}
