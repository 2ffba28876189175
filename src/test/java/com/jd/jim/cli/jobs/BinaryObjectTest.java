/*
 * Checks that byte-array keys and values survive unchanged in strings, hashes, lists, sets and
 * sorted sets, and that objects stored with setObject come back through getObject and can also be
 * read with JavaSerializer. Both tests get the same Cluster singleton for the class rule's
 * parameters. bytes builds every non-UTF-8 key, field and member, so equal (prefix, i) pairs
 * always give equal arrays. texts turns arrays into strings so that sets of arrays compare by
 * content.
 */
package com.jd.jim.cli.jobs;

import com.jd.jim.cli.Cluster;
import com.jd.jim.cli.StandInsRule;
import com.jd.jim.cli.core.DefaultClusterHolder;
import com.jd.jim.cli.protocol.ZSetTuple;
import com.jd.jim.cli.serializer.JavaSerializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 9 and 10: binary keys and values, and object values.
 */
public class BinaryObjectTest {

    /**
     * One rule instance serves the whole class, and each test passes its param() to
     * DefaultClusterHolder.getSingleton.
     */
    @ClassRule
    public static StandInsRule standIns = new StandInsRule();

    /**
     * Bytes that are no UTF-8 (0xff, 0xfe, a lone 0x80, a NUL), different per i.
     */
    private static byte[] bytes(String prefix, int i) {
        byte[] head = prefix.getBytes();
        // copyOf pads the prefix with five zero bytes, which are filled below; prefix "s" gives a
        // 6-byte array, the length strLen checks at the end.
        byte[] out = Arrays.copyOf(head, head.length + 5);
        out[head.length] = (byte) 0xff;
        out[head.length + 1] = (byte) 0xfe;
        out[head.length + 2] = 0;
        out[head.length + 3] = (byte) 0x80;
        // The cast keeps only the low 8 bits, so i from 0 to 7 gives distinct tails; an i of 256
        // would repeat the array for 0.
        out[head.length + 4] = (byte) i;
        return out;
    }

    /**
     * byte[] has identity equals and hashCode, so each array is stored as its Arrays.toString
     * text; bytes("s", 0) becomes "[115, -1, -2, 0, -128, 0]".
     */
    private static Set<String> texts(Iterable<byte[]> values) {
        Set<String> out = new HashSet<String>();
        for (byte[] value : values) {
            out.add(Arrays.toString(value));
        }
        return out;
    }

    @Test
    public void binaryKeysAndValuesRoundTrip() throws Exception {
        Cluster cluster = DefaultClusterHolder.getSingleton(standIns.param());
        Set<Integer> shards = new HashSet<Integer>();
        for (int i = 0; i < 8; i++) {
            byte[] key = bytes("s", i);
            // Buckets below 8192 count as shard 1 and the rest as shard 2; the assertion after the
            // loop needs the eight keys to land on both.
            shards.add(cluster.getBucketNoByRouteKey(key) < 8192 ? 1 : 2);
            cluster.set(key, bytes("v", i));
        }
        assertEquals("keys on both shards", 2, shards.size());
        for (int i = 0; i < 8; i++) {
            assertArrayEquals(bytes("v", i), cluster.get(bytes("s", i)));
        }

        byte[] hash = bytes("h", 0);
        cluster.hSet(hash, bytes("f", 1), bytes("v", 1));
        cluster.hSet(hash, bytes("f", 2), bytes("v", 2));
        assertArrayEquals(bytes("v", 2), cluster.hGet(hash, bytes("f", 2)));
        // hGetAll's map has byte-array keys that cannot be looked up by content, so entries are
        // copied into a TreeMap under their text form.
        Map<String, String> all = new TreeMap<String, String>();
        for (Map.Entry<byte[], byte[]> e : cluster.hGetAll(hash).entrySet()) {
            all.put(Arrays.toString(e.getKey()), Arrays.toString(e.getValue()));
        }
        assertEquals(2, all.size());
        assertEquals(Arrays.toString(bytes("v", 1)), all.get(Arrays.toString(bytes("f", 1))));

        byte[] list = bytes("l", 0);
        // rPush answers with the list length after the push, which is 3 for a new key.
        assertEquals(Long.valueOf(3), cluster.rPush(list, bytes("a", 1), bytes("a", 2), bytes("a", 3)));
        List<byte[]> range = cluster.lRange(list, 0, -1);
        assertEquals(3, range.size());
        assertArrayEquals(bytes("a", 3), range.get(2));

        byte[] set = bytes("set", 0);
        assertEquals(Long.valueOf(2), cluster.sAdd(set, bytes("m", 1), bytes("m", 2)));
        // sMembers gives no order, so both sides are compared as sets of texts.
        assertEquals(texts(Arrays.asList(bytes("m", 1), bytes("m", 2))), texts(cluster.sMembers(set)));

        byte[] zset = bytes("z", 0);
        cluster.zAdd(zset, 2, bytes("m", 2));
        cluster.zAdd(zset, 1, bytes("m", 1));
        List<byte[]> members = new ArrayList<byte[]>();
        // Only membership is asserted, so the score order of the range is not relied on here.
        for (ZSetTuple<byte[]> tuple : cluster.zRangeWithScores(zset, 0, -1)) {
            members.add(tuple.getValue());
        }
        assertEquals(texts(Arrays.asList(bytes("m", 1), bytes("m", 2))), texts(members));
        // redis holds the raw bytes: 5 bytes more than the prefix.
        assertEquals(Long.valueOf(6), cluster.strLen(bytes("s", 0)));
    }

    /**
     * Serializable lets JavaSerializer write it; the fixed serialVersionUID keeps the class
     * version stable between the write and the read.
     */
    static class Item implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        final String name;
        final List<Integer> counts;

        Item(String name, List<Integer> counts) {
            this.name = name;
            this.counts = counts;
        }
    }

    @Test
    public void objectsRoundTripThroughTheJavaSerializer() throws Exception {
        Cluster cluster = DefaultClusterHolder.getSingleton(standIns.param());
        for (int i = 0; i < 6; i++) {
            // Key "object2", for example, gets an Item named "item2" with counts [2, 3].
            cluster.setObject("object" + i, new Item("item" + i, Arrays.asList(i, i + 1)));
        }
        for (int i = 0; i < 6; i++) {
            // The cast relies on getObject returning the deserialized Item itself.
            Item item = (Item) cluster.getObject("object" + i);
            assertEquals("item" + i, item.name);
            assertEquals(Arrays.asList(i, i + 1), item.counts);
            // The stored bytes are Java serialization.
            Item raw = (Item) new JavaSerializer().deserialize(cluster.get(("object" + i).getBytes("UTF-8")));
            assertEquals("item" + i, raw.name);
        }
        // A key that was never set gives null rather than an exception.
        assertNull(cluster.getObject("no-such-object"));
    }
}
