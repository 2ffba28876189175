/*
 * Runs cluster-wide operations through one Cluster whose reads alternate between master and
 * replica. These are script loading and EVALSHA, the cluster scan over both shards,
 * SSCAN/HSCAN/ZSCAN of single keys, SORT with BY and GET, raw commands by CommandType, and the
 * bucket-to-shard routing calls. The read strategy is set before the singleton is taken, so it
 * applies to every test. shardOf applies the bucket split the tests expect and picks which master
 * to question with redis-cli. Several checks read INFO commandstats to count where commands
 * actually ran.
 */
package com.jd.jim.cli.jobs;

import com.google.common.base.Throwables;
import com.jd.jim.cli.Cluster;
import com.jd.jim.cli.ExposedShard;
import com.jd.jim.cli.ScanCallback;
import com.jd.jim.cli.StandInsRule;
import com.jd.jim.cli.core.DefaultClusterHolder;
import com.jd.jim.cli.exception.CommandExecutionException;
import com.jd.jim.cli.exception.ScriptNotFoundException;
import com.jd.jim.cli.protocol.CommandType;
import com.jd.jim.cli.protocol.KeyScanResult;
import com.jd.jim.cli.protocol.ScanOptions;
import com.jd.jim.cli.protocol.ScanResult;
import com.jd.jim.cli.protocol.ScriptOutputType;
import com.jd.jim.cli.protocol.SortParameters;
import com.jd.jim.cli.protocol.ZSetTuple;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Jobs 12, 13, 18 and 19 and the sort of job 2: scripting, scan, the raw command, routing info and
 * sort, on one client that reads from master and replica in turn.
 */
public class ClusterWideTest {

    @ClassRule
    public static StandInsRule standIns = new StandInsRule();

    private static Cluster cluster;

    @BeforeClass
    public static void client() throws Exception {
        // Reads alternate between master and replica, as in stubs/layout.json.
        standIns.readStrategy("m,s", "roundrobin");
        // The singleton is taken after the read strategy is set; sortRunsOnTheMaster relies on the
        // alternation to show that sort never reaches a replica.
        cluster = DefaultClusterHolder.getSingleton(standIns.param());
    }

    /**
     * Buckets 0 to 8191 map to 1 and the rest to 2, the ranges routingInfoMatchesTheLayout asserts
     * for getFrom and getTo.
     */
    private static int shardOf(String key) {
        return cluster.getBucketNoByRouteKey(key.getBytes(StandardCharsets.UTF_8)) < 8192 ? 1 : 2;
    }

    @Test
    public void scriptLoadsOnEveryShardAndRunsBySha() throws Exception {
        String script = "redis.call('SET', KEYS[1], ARGV[1]); return redis.call('GET', KEYS[1])";
        // Counts are taken before the load, so SCRIPT LOAD calls from earlier tests on the same
        // servers do not matter.
        int loads1 = scriptCalls(standIns.master(1));
        int loads2 = scriptCalls(standIns.master(2));
        String sha = cluster.scriptLoad(script);
        // Once on each shard, by the shard's one client (which its master and replica share).
        assertEquals(loads1 + 1, scriptCalls(standIns.master(1)));
        assertEquals(loads2 + 1, scriptCalls(standIns.master(2)));
        // The returned sha must be the SHA-1 of the script's UTF-8 bytes in 40 lowercase hex
        // digits. Signum 1 keeps the digest positive, and %040x restores the leading zeros
        // BigInteger drops.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(script.getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%040x", new java.math.BigInteger(1, digest)), sha);
        assertEquals("1", standIns.redisCli(standIns.master(1), "SCRIPT", "EXISTS", sha));
        assertEquals("1", standIns.redisCli(standIns.master(2), "SCRIPT", "EXISTS", sha));
        Set<Integer> shards = new HashSet<Integer>();
        // Six keys, asserted below to span both shards, so the single sha is run on each shard's
        // server; the script returns the value it just set.
        for (int i = 0; i < 6; i++) {
            String key = "script" + i;
            shards.add(shardOf(key));
            Object reply = cluster.evalsha(sha, Collections.singletonList(key), Collections.singletonList("v" + i),
                    false, ScriptOutputType.VALUE);
            assertEquals("v" + i, reply);
            assertEquals("v" + i, standIns.redisCli(standIns.master(shardOf(key)), "GET", key));
        }
        assertEquals(2, shards.size());
        // A script that names no keys runs too.
        String keyless = cluster.scriptLoad("return ARGV[1]");
        // With no keys the script still runs and returns ARGV[1], "x".
        assertEquals("x", cluster.evalsha(keyless, Collections.<String>emptyList(), Collections.singletonList("x"),
                true, ScriptOutputType.VALUE));
        try {
            // A sha that was never loaded raises ScriptNotFoundException rather than a plain
            // CommandExecutionException.
            cluster.evalsha("0000000000000000000000000000000000000000", Collections.singletonList("script0"),
                    Collections.<String>emptyList(), true, ScriptOutputType.VALUE);
            fail("an unknown sha ran");
        } catch (ScriptNotFoundException expected) {
        }
    }

    @Test
    public void scanSeesEveryKeyOfBothShardsOnce() throws Exception {
        Set<String> wanted = new HashSet<String>();
        // The 30 "scan" keys are what MATCH must find later; the 30 "other" keys only fill the
        // keyspace.
        for (int i = 0; i < 30; i++) {
            cluster.set("scan" + i, "v");
            wanted.add("scan" + i);
            cluster.set("other" + i, "v");
        }
        // Each shard's replica catches up before the scan, so master and replica hold the same
        // keys while reads alternate.
        standIns.awaitReplication(1);
        standIns.awaitReplication(2);
        // The expectation is every key a master holds that routes to it, including keys left by
        // other tests in this class, so the scan must return all of them, not just scan*.
        Set<String> expected = new HashSet<String>();
        for (int shard = 1; shard <= 2; shard++) {
            // Keys written straight to a master whose shard does not own their bucket (the sort
            // test's BY and GET keys) are not that shard's keys.
            for (String key : standIns.redisCli(standIns.master(shard), "KEYS", "*").split("\n")) {
                if (shardOf(key) == shard) {
                    expected.add(key);
                }
            }
        }

        // Synchronized because the four concurrent workers of fourThreads may call the callback at
        // the same time.
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        ScanOptions fourThreads = ScanOptions.scanOptions().count(10).concurrent(4).build();
        boolean done = cluster.scan(fourThreads, new ScanCallback<byte[]>() {
            @Override
            public void process(List<byte[]> keys) {
                for (byte[] key : keys) {
                    seen.add(new String(key, StandardCharsets.UTF_8));
                }
            }
        }).get(60, TimeUnit.SECONDS);
        assertTrue(done);
        // Equal sizes and equal sets together show that no key was delivered twice.
        assertEquals(expected.size(), seen.size());
        assertEquals(expected, new HashSet<String>(seen));

        // Under the default policy, skip, a page that keeps failing gives up its bucket; the scan
        // goes on and ends.
        final String failing = "scan7";
        final List<String> seenPast = Collections.synchronizedList(new ArrayList<String>());
        // Throwing from the callback fails every page that contains scan7, so its whole bucket is
        // given up.
        boolean skipped = cluster.scan(fourThreads, new ScanCallback<byte[]>() {
            @Override
            public void process(List<byte[]> keys) {
                for (byte[] key : keys) {
                    if (failing.equals(new String(key, StandardCharsets.UTF_8))) {
                        throw new IllegalStateException("the callback fails on " + failing);
                    }
                }
                for (byte[] key : keys) {
                    seenPast.add(new String(key, StandardCharsets.UTF_8));
                }
            }
        }).get(60, TimeUnit.SECONDS);
        assertTrue(skipped);
        // Every expected key outside scan7's bucket must still arrive, and keys sharing that
        // bucket must not.
        Set<String> outsideFailingBucket = new HashSet<String>();
        for (String key : expected) {
            if (cluster.getBucketNoByRouteKey(bytes(key)) != cluster.getBucketNoByRouteKey(bytes(failing))) {
                outsideFailingBucket.add(key);
            }
        }
        assertEquals(outsideFailingBucket, new HashSet<String>(seenPast));

        // Page by page over both shards until the cursor is 0-0 again; MATCH keeps only scan*.
        List<String> matched = new ArrayList<String>();
        // null starts the scan. The loop ends when the cursor comes back as "0-0", and the
        // 20000-page cap turns a cursor that never returns into a failure instead of a hang.
        String cursor = null;
        ScanOptions match = ScanOptions.scanOptions().count(5).match("scan*").build();
        for (int pages = 0; ; pages++) {
            assertTrue("scan does not end", pages < 20000);
            // A page can be empty under MATCH; only the cursor decides when the scan ends.
            KeyScanResult<String> page = cluster.scan(cursor, match);
            matched.addAll(page.getResult());
            cursor = page.getCursor();
            if ("0-0".equals(cursor)) {
                break;
            }
        }
        // Matching the size of wanted as well as its contents shows each scan key appeared exactly
        // once.
        assertEquals(wanted.size(), matched.size());
        assertEquals(wanted, new HashSet<String>(matched));
    }

    @Test
    public void scansOfOneSetHashAndSortedSet() throws Exception {
        Set<String> members = new HashSet<String>();
        Map<String, String> fields = new HashMap<String, String>();
        for (int i = 0; i < 200; i++) {
            members.add("m" + i);
            fields.put("f" + i, "v" + i);
            cluster.zAdd("zscan", i, "m" + i);
        }
        cluster.sAdd("sscan", members.toArray(new String[0]));
        cluster.hMSet("hscan", fields);

        Set<String> seenMembers = new HashSet<String>();
        Map<String, String> seenFields = new HashMap<String, String>();
        Map<String, Double> seenScores = new HashMap<String, Double>();
        ScanOptions options = ScanOptions.scanOptions().count(20).build();
        // One cursor serves all four loops; each loop leaves it at 0, which is also the start
        // value the next loop needs.
        long cursor = 0;
        do {
            ScanResult<String> page = cluster.sScan("sscan", cursor, options);
            seenMembers.addAll(page.getResult());
            cursor = page.getCursor();
        } while (cursor != 0);
        do {
            ScanResult<Map.Entry<String, String>> page = cluster.hScan("hscan", cursor, options);
            for (Map.Entry<String, String> entry : page.getResult()) {
                seenFields.put(entry.getKey(), entry.getValue());
            }
            cursor = page.getCursor();
        } while (cursor != 0);
        do {
            ScanResult<ZSetTuple<String>> page = cluster.zScan("zscan", cursor, options);
            for (ZSetTuple<String> tuple : page.getResult()) {
                seenScores.put(tuple.getValue(), tuple.getScore());
            }
            cursor = page.getCursor();
        } while (cursor != 0);
        assertEquals(members, seenMembers);
        assertEquals(fields, seenFields);
        // All 200 members carry the score they were added with, so m7 has 7.
        assertEquals(200, seenScores.size());
        assertEquals(Double.valueOf(7), seenScores.get("m7"));

        Set<String> matched = new HashSet<String>();
        // "m1?" matches m1 followed by exactly one character, that is m10 to m19, ten members;
        // COUNT only sizes each page.
        ScanOptions match = ScanOptions.scanOptions().count(1000).match("m1?").build();
        do {
            ScanResult<String> page = cluster.sScan("sscan", cursor, match);
            matched.addAll(page.getResult());
            cursor = page.getCursor();
        } while (cursor != 0);
        assertEquals(10, matched.size());
    }

    @Test
    public void sortRunsOnTheMaster() throws Exception {
        String list = "sort.list";
        // The default numeric sort puts "3","1","10","2" in the order 1, 2, 3, 10; ALPHA compares
        // text, so "10" comes before "2".
        cluster.rPush(list, "3", "1", "10", "2");
        assertEquals(Arrays.asList("1", "2", "3", "10"), cluster.sort(list));
        // Descending with LIMIT 0 2 keeps the two largest, 10 and 3.
        assertEquals(Arrays.asList("10", "3"), cluster.sort(list, new SortParameters().desc().limit(0, 2)));
        assertEquals(Arrays.asList("1", "10", "2", "3"), cluster.sort(list, new SortParameters().alpha().asc()));
        // BY and GET read other keys on the list's own redis-server.
        standIns.redisCli(standIns.master(shardOf(list)), "MSET", "w_1", "40", "w_2", "30", "w_3", "20", "w_10", "10",
                "o_1", "one", "o_2", "two", "o_3", "three", "o_10", "ten");
        // Weights are 1→40, 2→30, 3→20, 10→10, so ascending by weight gives 10, 3, 2, 1. LIMIT
        // keeps three elements, and each yields o_* and then # (the element itself):
        // ten,10,three,3,two,2.
        assertEquals(Arrays.asList("ten", "10", "three", "3", "two", "2"),
                cluster.sort(list, new SortParameters().by("w_*").get("o_*").get("#").limit(0, 3)));
        // Descending by weight gives 1 (40) and 2 (30), which GET o_* turns into one, two.
        assertEquals(Arrays.asList("one", "two"),
                cluster.sort(list, new SortParameters().by("w_*").desc().get("o_*").limit(0, 2)));

        // Words sorted without ALPHA fail; sort is a write, so a replica never sees one.
        cluster.rPush("sort.words", "b", "a");
        try {
            cluster.sort("sort.words");
            fail("sorted words as numbers");
        } catch (CommandExecutionException e) {
            // The root cause is the server's error for "b" not parsing as a number.
            assertTrue(Throwables.getRootCause(e).getMessage().contains("double"));
        }
        // Ten sorts while reads alternate. The replicas then report no cmdstat_sort, so every sort
        // ran on a master.
        for (int i = 0; i < 10; i++) {
            assertEquals(Arrays.asList("1", "2", "3", "10"), cluster.sort(list));
        }
        for (int shard = 1; shard <= 2; shard++) {
            assertFalse(standIns.redisCli(standIns.replica(shard), "INFO", "commandstats").contains("cmdstat_sort"));
        }
    }

    @Test
    public void rawCommandsGoToTheKeysShard() throws Exception {
        Set<Integer> shards = new HashSet<Integer>();
        for (int i = 0; i < 6; i++) {
            String key = "raw" + i;
            shards.add(shardOf(key));
            // Replies come back decoded: "OK" for SET, the value text for GET, and Long 1 for a
            // new hash field.
            assertEquals("OK", cluster.sendCommand(CommandType.SET, bytes(key), bytes("v" + i)));
            assertEquals("v" + i, cluster.sendCommand(CommandType.GET, bytes(key)));
            assertEquals(Long.valueOf(1), cluster.sendCommand(CommandType.HSET, bytes("rawhash" + i), bytes("f"), bytes("x")));
            assertEquals("v" + i, standIns.redisCli(standIns.master(shardOf(key)), "GET", key));
        }
        assertEquals(2, shards.size());
    }

    @Test
    public void routingInfoMatchesTheLayout() throws Exception {
        // Sample buckets sit at both ends of each shard and on either side of the 8191/8192 split.
        // Each route key must hash back to its own bucket.
        for (int bucket : new int[]{0, 1, 8191, 8192, 12345, 16383}) {
            String routeKey = cluster.getRouteKeyByBucketNo(bucket);
            assertEquals(bucket, cluster.getBucketNoByRouteKey(routeKey.getBytes(StandardCharsets.UTF_8)));
            ExposedShard shard = cluster.getShardInfo(bucket);
            int n = bucket < 8192 ? 1 : 2;
            assertEquals(standIns.master(n), shard.getMaster());
            // Looking the shard up by bucket and by route key must give equal ExposedShard
            // objects.
            assertEquals(shard, cluster.getShardInfo(routeKey.getBytes(StandardCharsets.UTF_8)));
            // A key set with the route key lands in that shard's redis-server.
            cluster.set(routeKey, "routed");
            assertEquals("routed", standIns.redisCli(standIns.master(n), "GET", routeKey));
        }
        ExposedShard first = cluster.getShardInfo(0);
        assertEquals(0, first.getFrom());
        assertEquals(8191, first.getTo());
        ExposedShard second = cluster.getShardInfo(16383);
        assertEquals(8192, second.getFrom());
        assertEquals(16383, second.getTo());
        // Readable nodes are listed master first, then replica.
        assertEquals(Arrays.asList(standIns.master(2), standIns.replica(2)), second.getReadableNodes());
        // allShard returns exactly these two shards.
        assertEquals(new HashSet<ExposedShard>(Arrays.asList(first, second)), cluster.allShard());
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The SCRIPT LOAD calls the redis-server behind a node has counted.
     */
    private static int scriptCalls(String node) throws Exception {
        // The pipe in "script|load" is escaped because it is regex alternation; group 1 holds the
        // call count.
        Matcher matcher = Pattern.compile("cmdstat_script\\|load:calls=(\\d+)")
                .matcher(standIns.redisCli(node, "INFO", "commandstats"));
        // No match means the server has not counted any SCRIPT LOAD yet, which reads as 0.
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }
}
