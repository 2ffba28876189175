/*
 * Drives hash, list, set and sorted-set commands through the CommandsForString view of the Cluster
 * with key tags on, and checks many results against the redis-server that owns the key. connect
 * turns on useKeyTag and publishes the settings before the singleton is taken, so routing follows
 * a key's {tag}. redis finds a key's master the same way the tests expect the client to, by the
 * bucket of the extracted route key, and runs redis-cli there. lines and join convert between
 * redis-cli's one-item-per-line output and the client's collections. Each type is tested on three
 * keys, then multi-key commands are checked, which work only within one tag.
 */
package com.jd.jim.cli.jobs;

import com.google.common.base.Throwables;
import com.jd.jim.cli.Cluster;
import com.jd.jim.cli.StandInsRule;
import com.jd.jim.cli.command.CommandsForString;
import com.jd.jim.cli.core.DefaultClusterHolder;
import com.jd.jim.cli.exception.CommandExecutionException;
import com.jd.jim.cli.exception.IllegalOperationException;
import com.jd.jim.cli.protocol.Position;
import com.jd.jim.cli.protocol.ZSetTuple;
import com.jd.jim.cli.util.SafeEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Jobs 4 (hashes), 5 (lists), 6 (sets) and 7 (sorted sets) through the String API, with key tags
 * on, checked against what the redis-server behind each key's master holds.
 */
public class CollectionsTest {

    @ClassRule
    public static StandInsRule standIns = new StandInsRule();

    private static Cluster cluster;
    /**
     * The same object as cluster, typed as CommandsForString so that the String overloads are
     * chosen.
     */
    private static CommandsForString strings;

    @BeforeClass
    public static void connect() throws Exception {
        // The setting is changed and published before getSingleton, so the client is built with
        // key tags on.
        standIns.settings().put("useKeyTag", true);
        standIns.publish();
        cluster = DefaultClusterHolder.getSingleton(standIns.param());
        strings = cluster;
    }

    /**
     * Runs a command on the redis-server of the master that owns the key (by its tag).
     */
    private static String redis(String key, String... command) throws Exception {
        // With tags on, "{u1}.x" and "{u1}" give the same route key, which lets calls such as
        // redis("{u1}", ...) reach the right master.
        int bucket = cluster.getBucketNoByRouteKey(SafeEncoder.extractRouteKey(key, true));
        return standIns.redisCli(standIns.master(bucket < 8192 ? 1 : 2), command);
    }

    /**
     * A HashSet drops redis-cli's line order, which suits unordered replies such as HKEYS and
     * SMEMBERS.
     */
    private static Set<String> lines(String reply) {
        return new HashSet<String>(Arrays.asList(reply.split("\n")));
    }

    @Test
    public void hashes() throws Exception {
        // Three keys, so the same checks run on keys whose buckets may lie on different shards.
        String[] keys = {"hash.a", "hash.b", "hash.c"};
        for (String key : keys) {
            assertTrue(strings.hSet(key, "f1", "v1"));
            // hSet returns true only for a new field; overwriting f1 gives false but still stores
            // "v1b".
            assertFalse(strings.hSet(key, "f1", "v1b"));
            assertTrue(strings.hSetNX(key, "f2", "v2"));
            assertFalse(strings.hSetNX(key, "f2", "other"));
            Map<String, String> more = new LinkedHashMap<String, String>();
            more.put("f3", "v3");
            more.put("n", "5");
            strings.hMSet(key, more);
            assertEquals("v1b", strings.hGet(key, "f1"));
            assertNull(strings.hGet(key, "none"));
            assertEquals(Arrays.asList("v1b", null, "v3"), strings.hMGet(key, "f1", "none", "f3"));
            // n starts at "5": +2 gives 7, then the float increment of 0.5 stores "7.5".
            assertEquals(7L, (long) strings.hIncrBy(key, "n", 2));
            assertEquals(7.5, strings.hIncrBy(key, "n", 0.5), 0.0);
            assertEquals("7.5", redis(key, "HGET", key, "n"));
            assertTrue(strings.hExists(key, "f2"));
            assertFalse(strings.hExists(key, "none"));
            // Only f2 existed, so one field is removed, leaving f1, f3 and n, a length of 3.
            assertEquals(1L, (long) strings.hDel(key, "f2", "none"));
            assertEquals(3L, (long) strings.hLen(key));
            assertEquals(new HashSet<String>(Arrays.asList("f1", "f3", "n")), strings.hKeys(key));
            assertEquals(lines(redis(key, "HKEYS", key)), strings.hKeys(key));
            assertEquals(new HashSet<String>(Arrays.asList("v1b", "v3", "7.5")),
                    new HashSet<String>(strings.hVals(key)));
            Map<String, String> all = strings.hGetAll(key);
            assertEquals(3, all.size());
            assertEquals("v1b", all.get("f1"));
            assertEquals("v3", all.get("f3"));
            assertEquals("7.5", all.get("n"));
        }
        try {
            // n now holds "7.5", so the integer increment fails, and the check after the catch
            // shows the value unchanged.
            strings.hIncrBy("hash.a", "n", 1);
            fail("hIncrBy took a float");
        } catch (CommandExecutionException e) {
            assertTrue(Throwables.getRootCause(e).getMessage().startsWith("ERR hash value is not an integer"));
        }
        assertEquals("7.5", redis("hash.a", "HGET", "hash.a", "n"));
    }

    @Test
    public void lists() throws Exception {
        String[] keys = {"list.a", "list.b", "list.c"};
        for (String key : keys) {
            // rPushX only appends to an existing list, so on the new key it returns 0 and creates
            // nothing.
            assertEquals(0L, (long) strings.rPushX(key, "x"));
            assertEquals(3L, (long) strings.rPush(key, "c", "d", "e"));
            assertEquals(5L, (long) strings.lPush(key, "b", "a"));
            assertEquals(6L, (long) strings.rPushX(key, "f"));
            assertEquals(7L, (long) strings.lPushX(key, "z"));
            assertEquals(Arrays.asList("z", "a", "b", "c", "d", "e", "f"), strings.lRange(key, 0, -1));
            assertEquals(redis(key, "LRANGE", key, "0", "-1"), join(strings.lRange(key, 0, -1)));
            // Trimming z,a,b,c,d,e,f to indexes 1..5 leaves a,b,c,d,e, so index 2 is c and index
            // 10 is out of range (null).
            strings.lTrim(key, 1, 5);
            assertEquals(5L, (long) strings.lLen(key));
            assertEquals("c", strings.lIndex(key, 2));
            assertNull(strings.lIndex(key, 10));
            // b is inserted before and after the first c, growing the list to 6 and then 7; a
            // missing pivot gives -1.
            assertEquals(6L, (long) strings.lInsert(key, Position.BEFORE, "c", "b"));
            assertEquals(7L, (long) strings.lInsert(key, Position.AFTER, "c", "b"));
            assertEquals(-1L, (long) strings.lInsert(key, Position.AFTER, "none", "b"));
            strings.lSet(key, 0, "A");
            assertEquals(Arrays.asList("A", "b", "b", "c", "b", "d", "e"), strings.lRange(key, 0, -1));
            // A count of 2 removes the first two b from the head: A,b,b,c,b,d,e becomes A,c,b,d,e,
            // and popping both ends leaves c,b,d.
            assertEquals(2L, (long) strings.lRem(key, 2, "b"));
            assertEquals("A", strings.lPop(key));
            assertEquals("e", strings.rPop(key));
            assertEquals(redis(key, "LRANGE", key, "0", "-1"), join(strings.lRange(key, 0, -1)));
            assertEquals(Arrays.asList("c", "b", "d"), strings.lRange(key, 0, -1));
        }
        assertNull(strings.lPop("list.none"));
        try {
            // The list now has three items, so index 3 is past the end.
            strings.lSet("list.a", 3, "x");
            fail("lSet wrote past the end");
        } catch (CommandExecutionException e) {
            assertTrue(Throwables.getRootCause(e).getMessage().startsWith("ERR index out of range"));
        }
    }

    @Test
    public void sets() throws Exception {
        String[] keys = {"set.a", "set.b", "set.c"};
        for (String key : keys) {
            assertEquals(4L, (long) strings.sAdd(key, "m1", "m2", "m3", "m4"));
            assertEquals(0L, (long) strings.sAdd(key, "m1"));
            // m4 is removed and "none" was never a member, so the count is 1.
            assertEquals(1L, (long) strings.sRem(key, "m4", "none"));
            assertEquals(3L, (long) strings.sCard(key));
            assertTrue(strings.sIsMember(key, "m2"));
            assertFalse(strings.sIsMember(key, "m4"));
            assertEquals(lines(redis(key, "SMEMBERS", key)), strings.sMembers(key));
            assertTrue(strings.sMembers(key).contains(strings.sRandMember(key)));
            // With a positive count sRandMember returns distinct members, so the set of the two
            // results still has 2.
            assertEquals(2, new HashSet<String>(strings.sRandMember(key, 2)).size());
            // sPop removes a random member: it plus the members left must make the original three,
            // and the server must no longer hold it.
            String popped = strings.sPop(key);
            assertEquals(new HashSet<String>(Arrays.asList("m1", "m2", "m3")),
                    union(strings.sMembers(key), popped));
            assertEquals("0", redis(key, "SISMEMBER", key, popped));
        }

        // Keys sharing a tag live on one shard and combine there.
        strings.sAdd("{u1}.x", "a", "b", "c");
        strings.sAdd("{u1}.y", "b", "c", "d");
        assertEquals(set("b", "c"), strings.sInter("{u1}.x", "{u1}.y"));
        assertEquals(set("a", "b", "c", "d"), strings.sUnion("{u1}.x", "{u1}.y"));
        assertEquals(set("a"), strings.sDiff("{u1}.x", "{u1}.y"));
        // The store variants write to a tagged destination and return its size: 2 for inter, 4 for
        // union, 1 for diff.
        assertEquals(2L, (long) strings.sInterStore("{u1}.i", "{u1}.x", "{u1}.y"));
        assertEquals(4L, (long) strings.sUnionStore("{u1}.u", "{u1}.x", "{u1}.y"));
        assertEquals(1L, (long) strings.sDiffStore("{u1}.d", "{u1}.x", "{u1}.y"));
        assertEquals(lines("b\nc"), lines(redis("{u1}", "SMEMBERS", "{u1}.i")));
        assertEquals("4", redis("{u1}", "SCARD", "{u1}.u"));
        assertEquals("a", redis("{u1}", "SMEMBERS", "{u1}.d"));
        // a moves from x to y; moving a member that is absent returns false.
        assertTrue(strings.sMove("{u1}.x", "{u1}.y", "a"));
        assertFalse(strings.sMove("{u1}.x", "{u1}.y", "none"));
        assertEquals(set("b", "c"), strings.sMembers("{u1}.x"));
        strings.rPush("{u1}.src", "1", "2", "3");
        // rPopLPush takes the tail of src and pushes it onto the head of dst: 3 and then 2, so dst
        // reads 2,3.
        assertEquals("3", strings.rPopLPush("{u1}.src", "{u1}.dst"));
        assertEquals("2", strings.rPopLPush("{u1}.src", "{u1}.dst"));
        assertEquals("2\n3", redis("{u1}", "LRANGE", "{u1}.dst", "0", "-1"));

        // Keys without a common tag are refused before anything is sent.
        String[][] refused = {{"{u1}.x", "{u2}.y"}, {"set.a", "set.b"}};
        // The first pair has different tags and the second has none, so untagged keys are refused
        // as well.
        for (String[] pair : refused) {
            try {
                strings.sInter(pair);
                fail("sInter across tags was sent");
            } catch (IllegalOperationException expected) {
            }
            try {
                strings.sUnionStore("{u1}.z", pair);
                fail("sUnionStore across tags was sent");
            } catch (IllegalOperationException expected) {
            }
            try {
                strings.sMove(pair[0], pair[1], "b");
                fail("sMove across tags was sent");
            } catch (IllegalOperationException expected) {
            }
            try {
                strings.rPopLPush(pair[0], pair[1]);
                fail("rPopLPush across tags was sent");
            } catch (IllegalOperationException expected) {
            }
        }
        // x is unchanged, so none of the refused sMove or other calls reached it.
        assertEquals(set("b", "c"), strings.sMembers("{u1}.x"));
    }

    @Test
    public void sortedSets() throws Exception {
        String[] keys = {"zset.a", "zset.b", "zset.c"};
        for (String key : keys) {
            // zAdd gives true for a new member and false when the member already exists, even at
            // the same score.
            assertTrue(strings.zAdd(key, 1, "one"));
            assertFalse(strings.zAdd(key, 1, "one"));
            Set<ZSetTuple<String>> entries = new LinkedHashSet<ZSetTuple<String>>();
            entries.add(new ZSetTuple<String>("two", 2));
            entries.add(new ZSetTuple<String>("three", 3));
            entries.add(new ZSetTuple<String>("four", 4));
            entries.add(new ZSetTuple<String>("five", 5));
            assertEquals(4L, (long) strings.zAdd(key, entries));
            // one goes from 1 to 6 and becomes the highest score: rank 4 forwards, 0 in reverse;
            // the server prints "6".
            assertEquals(6.0, strings.zIncrBy(key, 5, "one"), 0.0);
            assertEquals("6", redis(key, "ZSCORE", key, "one"));
            assertEquals(4L, (long) strings.zRank(key, "one"));
            assertEquals(0L, (long) strings.zRevRank(key, "one"));
            assertNull(strings.zRank(key, "none"));
            assertEquals(list("two", "three", "four", "five", "one"), new ArrayList<String>(strings.zRange(key, 0, -1)));
            assertEquals(redis(key, "ZRANGE", key, "0", "-1"), join(strings.zRange(key, 0, -1)));
            assertEquals(list(new ZSetTuple<String>("two", 2), new ZSetTuple<String>("three", 3)),
                    new ArrayList<ZSetTuple<String>>(strings.zRangeWithScores(key, 0, 1)));
            assertEquals(list("three", "four", "five"), new ArrayList<String>(strings.zRangeByScore(key, 3, 5)));
            assertEquals(list(new ZSetTuple<String>("four", 4), new ZSetTuple<String>("five", 5)),
                    new ArrayList<ZSetTuple<String>>(strings.zRangeByScoreWithScores(key, 4, 5)));
            // Scores 3..6 give three,four,five,one; offset 1 count 2 keeps four,five, and offset 2
            // count 1 below keeps five.
            assertEquals(list("four", "five"), new ArrayList<String>(strings.zRangeByScore(key, 3, 6, 1, 2)));
            assertEquals(list(new ZSetTuple<String>("five", 5)),
                    new ArrayList<ZSetTuple<String>>(strings.zRangeByScoreWithScores(key, 3, 6, 2, 1)));
            assertEquals(list("one", "five", "four", "three", "two"), new ArrayList<String>(strings.zRevRange(key, 0, -1)));
            assertEquals(list(new ZSetTuple<String>("one", 6), new ZSetTuple<String>("five", 5)),
                    new ArrayList<ZSetTuple<String>>(strings.zRevRangeWithScores(key, 0, 1)));
            // zRevRangeByScore takes max first.
            assertEquals(list("five", "four", "three"), new ArrayList<String>(strings.zRevRangeByScore(key, 5, 3)));
            assertEquals(redis(key, "ZREVRANGEBYSCORE", key, "5", "3"), join(strings.zRevRangeByScore(key, 5, 3)));
            // Scores 4 down to 2.5 give four, three.
            assertEquals(list(new ZSetTuple<String>("four", 4), new ZSetTuple<String>("three", 3)),
                    new ArrayList<ZSetTuple<String>>(strings.zRevRangeByScoreWithScores(key, 4, 2.5)));
            // Scores 5 down to 2 give five,four,three,two; offset 1 count 2 keeps four,three, and
            // offset 3 below keeps only two.
            assertEquals(list("four", "three"), new ArrayList<String>(strings.zRevRangeByScore(key, 5, 2, 1, 2)));
            assertEquals(list(new ZSetTuple<String>("two", 2)),
                    new ArrayList<ZSetTuple<String>>(strings.zRevRangeByScoreWithScores(key, 5, 2, 3, 5)));
            // Scores 2 to 4 cover two, three and four.
            assertEquals(3L, (long) strings.zCount(key, 2, 4));
            assertEquals(5L, (long) strings.zCard(key));
            assertEquals(4.0, strings.zScore(key, "four"), 0.0);
            assertNull(strings.zScore(key, "none"));
            assertEquals(1L, (long) strings.zRem(key, "two", "none"));
            // After two is removed, rank 0 is three; the score range 4..4.5 then removes four,
            // leaving five and one.
            assertEquals(1L, (long) strings.zRemRange(key, 0, 0));
            assertEquals(1L, (long) strings.zRemRangeByScore(key, 4, 4.5));
            assertEquals("five\none", redis(key, "ZRANGE", key, "0", "-1"));
        }

        // Equal scores order by member, for the lex commands.
        String lex = "zset.lex";
        // Every member has score 0, so they are ordered by member only.
        for (String member : new String[]{"a", "b", "c", "d", "e"}) {
            strings.zAdd(lex, 0, member);
        }
        // "[" includes the bound and "(" excludes it, so [b to (e gives b, c, d.
        assertEquals(list("b", "c", "d"), new ArrayList<String>(strings.zRangeByLex(lex, "[b", "(e")));
        // "-" and "+" span all members; offset 2 count 2 gives c, d.
        assertEquals(list("c", "d"), new ArrayList<String>(strings.zRangeByLex(lex, "-", "+", 2, 2)));
        // [a to [c removes a, b and c, leaving d and e.
        assertEquals(3L, (long) strings.zRemRangeByLex(lex, "[a", "[c"));
        assertEquals("d\ne", redis(lex, "ZRANGE", lex, "0", "-1"));
        strings.hSet("zset.hash", "f", "v");
        try {
            // zset.hash holds a hash, so the sorted-set command fails with a WRONGTYPE error.
            strings.zIncrBy("zset.hash", 1, "f");
            fail("zIncrBy took a hash");
        } catch (CommandExecutionException e) {
            assertTrue(Throwables.getRootCause(e).getMessage().startsWith("WRONGTYPE"));
        }
    }

    /**
     * Joins with newlines to match redis-cli's output; an empty iterable gives "".
     */
    private static String join(Iterable<String> values) {
        StringBuilder text = new StringBuilder();
        for (String value : values) {
            text.append(text.length() == 0 ? "" : "\n").append(value);
        }
        return text.toString();
    }

    private static Set<String> set(String... members) {
        return new HashSet<String>(Arrays.asList(members));
    }

    /**
     * Copies first, so the set returned by sMembers is not changed.
     */
    private static Set<String> union(Set<String> members, String more) {
        Set<String> all = new HashSet<String>(members);
        all.add(more);
        return all;
    }

    /**
     * Arrays.asList gives a fixed-size list, which compares equal to the ArrayList copies by
     * element order.
     */
    @SafeVarargs
    private static <T> List<T> list(T... items) {
        return Arrays.asList(items);
    }
}
