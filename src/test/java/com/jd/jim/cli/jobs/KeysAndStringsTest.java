package com.jd.jim.cli.jobs;

import com.google.common.base.Throwables;
import com.jd.jim.cli.Cluster;
import com.jd.jim.cli.StandInsRule;
import com.jd.jim.cli.command.CommandsForString;
import com.jd.jim.cli.core.DefaultClusterHolder;
import com.jd.jim.cli.exception.CommandExecutionException;
import com.jd.jim.cli.protocol.DataType;
import com.jd.jim.cli.util.SafeEncoder;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Jobs 2 (keys; its sort is in ClusterWideTest), 3 (strings) and 8 (HyperLogLog) through the
 * String API, checked against what the redis-server behind each key's master holds.
 */
public class KeysAndStringsTest {

    @ClassRule
    public static StandInsRule standIns = new StandInsRule();

    private static Cluster cluster;
    /**
     * The same object as cluster, typed as the String API so that the tests call its methods only.
     */
    private static CommandsForString strings;

    @BeforeClass
    public static void connect() {
        cluster = DefaultClusterHolder.getSingleton(standIns.param());
        strings = cluster;
    }

    /**
     * Runs a command on the redis-server of the master that owns the key.
     */
    private static String redis(String key, String... command) throws Exception {
        int bucket = cluster.getBucketNoByRouteKey(SafeEncoder.encode(key));
        return standIns.redisCli(standIns.master(bucket < 8192 ? 1 : 2), command);
    }

    /**
     * Throws NumberFormatException when the reply is not a number.
     */
    private static long redisLong(String key, String... command) throws Exception {
        return Long.parseLong(redis(key, command));
    }

    @Test
    public void keys() throws Exception {
        // One key for each of the four expire variants below.
        String[] keys = {"keys.a", "keys.b", "keys.c", "keys.d"};
        for (String key : keys) {
            strings.set(key, "v-" + key);
        }
        assertTrue(strings.exists("keys.a"));
        assertFalse(strings.exists("keys.none"));
        assertEquals(DataType.STRING, strings.type("keys.a"));
        assertEquals(DataType.NONE, strings.type("keys.none"));

        assertTrue(strings.expire("keys.a", 2, TimeUnit.MINUTES));
        assertTrue(strings.pExpire("keys.b", 90, TimeUnit.SECONDS));
        long now = System.currentTimeMillis();
        assertTrue(strings.expireAt("keys.c", new Date(now + 200000)));
        assertTrue(strings.pExpireAt("keys.d", new Date(now + 300000)));
        // Expire on a missing key returns false and creates nothing.
        assertFalse(strings.expire("keys.none", 10, TimeUnit.SECONDS));
        long ttlA = strings.ttl("keys.a");
        // Two minutes is 120 s; the lower bound leaves up to 10 s for the calls so far.
        assertTrue(ttlA > 110 && ttlA <= 120);
        // Client and server may round to different whole seconds between the two calls, hence the
        // tolerance of 1.
        assertTrue(Math.abs(ttlA - redisLong("keys.a", "TTL", "keys.a")) <= 1);
        long pTtlB = strings.pTtl("keys.b");
        assertTrue(pTtlB > 80000 && pTtlB <= 90000);
        assertTrue(Math.abs(pTtlB - redisLong("keys.b", "PTTL", "keys.b")) < 2000);
        // expireAt was now plus 200000 ms, so about 200 s remain.
        assertTrue(Math.abs(strings.ttl("keys.c") - 200) <= 2);
        long pTtlD = strings.pTtl("keys.d");
        assertTrue(pTtlD > 290000 && pTtlD <= 300000);
        // Persist drops the TTL, so TTL reads -1 from both sides; a missing key reads -2.
        assertTrue(strings.persist("keys.a"));
        assertEquals(-1L, (long) strings.ttl("keys.a"));
        assertEquals(-1L, redisLong("keys.a", "TTL", "keys.a"));
        assertEquals(-2L, (long) strings.pTtl("keys.none"));

        // dump and restore copy a value, with its TTL.
        byte[] dumped = strings.dump("keys.b");
        // The copy gets a fresh 60 s TTL, checked on the server below.
        assertEquals("OK", strings.restore("keys.copy", dumped, 60, TimeUnit.SECONDS));
        assertEquals("v-keys.b", redis("keys.copy", "GET", "keys.copy"));
        long ttlCopy = redisLong("keys.copy", "TTL", "keys.copy");
        assertTrue(ttlCopy > 50 && ttlCopy <= 60);
        // The copy serializes to the same bytes as the original.
        assertArrayEquals(dumped, strings.dump("keys.copy"));
        assertNull(strings.dump("keys.none"));
        try {
            // Restoring onto an existing key fails, and the server's BUSYKEY error is the root
            // cause.
            strings.restore("keys.copy", dumped, 0, TimeUnit.SECONDS);
            fail("restore replaced a key");
        } catch (CommandExecutionException e) {
            assertTrue(Throwables.getRootCause(e).getMessage().startsWith("BUSYKEY"));
        }
        assertTrue(strings.objectIdletime("keys.c") >= 0);

        // Del returns the number of keys removed: 1 the first time and 0 once the key is gone.
        assertEquals(1L, (long) strings.del("keys.a"));
        assertEquals(0L, (long) strings.del("keys.a"));
        assertEquals("0", redis("keys.a", "EXISTS", "keys.a"));
    }

    @Test
    public void strings() throws Exception {
        String[] keys = {"str.a", "str.b", "str.c", "str.d", "str.e", "str.f"};
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            strings.set(key, "hello" + i);
            assertEquals(redis(key, "GET", key), strings.get(key));
            // With true the set fails because the key exists; with false it overwrites it with
            // "xx" + i.
            assertFalse(strings.set(key, "nx", true));
            assertTrue(strings.set(key, "xx" + i, false));
            assertEquals("xx" + i, redis(key, "GET", key));
            assertEquals("xx" + i, strings.getSet(key, "abc" + i));
            // Append returns the new length: "abc0" (4) plus "def" (3) gives 7.
            assertEquals((long) ("abc" + i).length() + 3, (long) strings.append(key, "def"));
            assertEquals(redis(key, "GET", key), "abc" + i + "def");
            // The range is inclusive: bytes 1 to 3 of "abc0def" are "bc0".
            assertEquals(redis(key, "GETRANGE", key, "1", "3"), strings.getRange(key, 1, 3));
            // Writing "XY" at offset 2 gives "abXYdef", still 7 long, and setRange returns that
            // length.
            assertEquals(redisLong(key, "STRLEN", key), (long) strings.setRange(key, "XY", 2));
            assertEquals(redis(key, "GET", key), strings.get(key));
            assertEquals(redisLong(key, "STRLEN", key), (long) strings.strLen(key));
            assertEquals(redisLong(key, "BITCOUNT", key), (long) strings.bitCount(key));
            assertEquals(redisLong(key, "BITCOUNT", key, "1", "2"), (long) strings.bitCount(key, 1, 2));
            // The bits of 'a' are 01100001, so bit 0 was 0; after the call it is 1, and bit 3
            // stays 0.
            assertFalse(strings.setBit(key, 0, true));
            assertEquals("1", redis(key, "GETBIT", key, "0"));
            assertTrue(strings.getBit(key, 0));
            assertFalse(strings.getBit(key, 3));
        }
        // A set that requires an existing key stores nothing for a missing one.
        assertFalse(strings.set("str.none", "v", false));
        assertNull(strings.get("str.none"));

        String[] counters = {"count.a", "count.b", "count.c", "count.d"};
        for (String key : counters) {
            // Counting starts from 0 on a missing key: 1, +10 = 11, -1 = 10, -7 = 3, then +1.5
            // stores "4.5".
            assertEquals(1L, (long) strings.incr(key));
            assertEquals(11L, (long) strings.incrBy(key, 10));
            assertEquals(10L, (long) strings.decr(key));
            assertEquals(3L, (long) strings.decrBy(key, 7));
            assertEquals("3", redis(key, "GET", key));
            assertEquals(4.5, strings.incrBy(key, 1.5), 0.0);
            assertEquals("4.5", redis(key, "GET", key));
        }
        try {
            // str.a now holds "abXYdef", which is not an integer.
            strings.incr("str.a");
            fail("incr took a text");
        } catch (CommandExecutionException e) {
            assertTrue(Throwables.getRootCause(e).getMessage().startsWith("ERR value is not an integer"));
        }
        // The failed incr left the value unchanged.
        assertEquals(strings.get("str.a"), redis("str.a", "GET", "str.a"));

        assertTrue(strings.setNX("nx.a", "first"));
        assertFalse(strings.setNX("nx.a", "second"));
        assertEquals("first", redis("nx.a", "GET", "nx.a"));
        // The set with a TTL is refused once the key exists, and the first TTL stays within 30 s.
        assertTrue(strings.set("nx.b", "v", 30, TimeUnit.SECONDS, true));
        assertFalse(strings.set("nx.b", "w", 30, TimeUnit.SECONDS, true));
        long pTtl = redisLong("nx.b", "PTTL", "nx.b");
        assertTrue(pTtl > 25000 && pTtl <= 30000);
        strings.setEx("ex.a", "e", 2, TimeUnit.MINUTES);
        strings.pSetEx("ex.b", "p", 5000, TimeUnit.MILLISECONDS);
        assertEquals("e", redis("ex.a", "GET", "ex.a"));
        long ttl = redisLong("ex.a", "TTL", "ex.a");
        assertTrue(ttl > 110 && ttl <= 120);
        assertEquals("p", strings.get("ex.b"));
        pTtl = redisLong("ex.b", "PTTL", "ex.b");
        assertTrue(pTtl > 0 && pTtl <= 5000);
    }

    @Test
    public void hyperLogLog() throws Exception {
        String[] keys = {"hll.a", "hll.b", "hll.c"};
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            // Key i gets 10 * (i + 1) elements, "e0" upward, so 10, 20 and 30.
            String[] elements = new String[10 * (i + 1)];
            for (int e = 0; e < elements.length; e++) {
                elements[e] = "e" + e;
            }
            // Returns 1 when the sketch changed and 0 for elements it already holds.
            assertEquals(1L, (long) strings.pfAdd(key, elements));
            assertEquals(0L, (long) strings.pfAdd(key, "e0", "e1"));
            long count = strings.pfCount(key);
            // The test expects the estimate to match the exact distinct count, both from the
            // client and from the server.
            assertEquals(elements.length, count);
            assertEquals(redisLong(key, "PFCOUNT", key), count);
        }
        // A missing key counts as 0.
        assertEquals(0L, (long) strings.pfCount("hll.none"));
        strings.set("hll.text", "text");
        try {
            strings.pfAdd("hll.text", "e0");
            fail("pfAdd took a plain string");
        } catch (CommandExecutionException e) {
            assertTrue(Throwables.getRootCause(e).getMessage().startsWith("WRONGTYPE"));
        }
    }
}
