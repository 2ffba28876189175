/*
 * Exercises four kinds of client against two shards: synchronous replicated writes, the async
 * client, the pipeline client and the shard-bound transaction client. All tests share one Cluster,
 * created once in start. keyOn chooses keys by bucket so that each test can send commands to shard
 * 1 or shard 2 on purpose. Results are checked through the futures and replies the clients return,
 * and by running redis-cli directly on the rule's master or replica nodes.
 */
package com.jd.jim.cli.jobs;

import com.jd.jim.cli.AsyncClient;
import com.jd.jim.cli.Cluster;
import com.jd.jim.cli.DefaultUserParam;
import com.jd.jim.cli.JimFuture;
import com.jd.jim.cli.PipelineClient;
import com.jd.jim.cli.StandInsRule;
import com.jd.jim.cli.TransactionClient;
import com.jd.jim.cli.TransactionResult;
import com.jd.jim.cli.core.DefaultClusterHolder;
import com.jd.jim.cli.exception.CommandExecutionException;
import com.jd.jim.cli.exception.IllegalOperationException;
import com.jd.jim.cli.exception.SyncReplFailException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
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
 * Jobs 14-17: replicated writes, the async, pipeline and transaction clients.
 */
public class ClientKindsTest {

    @ClassRule
    public static StandInsRule standIns = new StandInsRule();

    /**
     * Assigned in start before any test runs; keyOn reads it, so it cannot be used before then.
     */
    private static Cluster cluster;

    @BeforeClass
    public static void start() {
        cluster = DefaultClusterHolder.getSingleton(standIns.param());
    }

    /**
     * A key with the prefix whose bucket lies on shard 1 or 2.
     */
    private static String keyOn(int shard, String prefix) {
        // Tries prefix0, prefix1 and so on until a bucket falls on the wanted side: shard 1 means
        // below 8192, any other number means 8192 or above. The loop ends only when such a suffix
        // is found.
        for (int i = 0; ; i++) {
            String key = prefix + i;
            if ((cluster.getBucketNoByRouteKey(bytes(key)) < 8192) == (shard == 1)) {
                return key;
            }
        }
    }

    /**
     * Giving UTF-8 explicitly makes key bytes independent of the platform's default charset.
     */
    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void replicatedWrites() throws Exception {
        String key = keyOn(1, "sync");
        // The replica acknowledges at once; 1500 ms only bounds a slow acknowledgement.
        assertTrue(cluster.syncSet(key, "v", 1, 1500));
        // Reading the replica through redis-cli shows that the value reached it, not only the
        // master.
        assertEquals("v", standIns.redisCli(standIns.replica(1), "GET", key));
        try {
            // This call demands 2 acknowledgements within 200 ms. The exception still carries the
            // INCR result, which is 1 for a new key.
            cluster.syncIncr(key + "n", 2, 200);
            fail("two replicas acknowledged where there is one");
        } catch (SyncReplFailException expected) {
            assertEquals(Long.valueOf(1), expected.<Long>getSyncResult().getOpResult());
        }
        // The write itself went through, and the connection still answers.
        assertEquals("1", cluster.get(key + "n"));
    }

    @Test
    public void asyncClient() throws Exception {
        AsyncClient async = cluster.asyncClient();
        String one = keyOn(1, "async");
        String two = keyOn(2, "async");
        // All three commands are issued before any get, so they are in flight together on both
        // shards.
        JimFuture<String> set1 = async.set(one, "1");
        JimFuture<String> set2 = async.set(two, "2");
        JimFuture<Long> incr = async.incr(two + "n");
        assertEquals("OK", set1.get(5, TimeUnit.SECONDS));
        assertEquals("OK", set2.get(5, TimeUnit.SECONDS));
        assertEquals(Long.valueOf(1), incr.get(5, TimeUnit.SECONDS));
        // mGet returns one future per key in argument order, with keys from both shards mixed; the
        // missing key resolves to null.
        List<JimFuture<String>> values = async.mGet(two, "async-missing", one);
        assertEquals("2", values.get(0).get(5, TimeUnit.SECONDS));
        assertNull(values.get(1).get(5, TimeUnit.SECONDS));
        assertEquals("1", values.get(2).get(5, TimeUnit.SECONDS));
        try {
            // APPEND turns "1" into "1x", so the next incr meets a non-integer and its future
            // fails with CommandExecutionException.
            async.append(two + "n", "x").get(5, TimeUnit.SECONDS);
            async.incr(two + "n").get(5, TimeUnit.SECONDS);
            fail("incr of a non-number answered");
        } catch (CommandExecutionException expected) {
        }
    }

    @Test
    public void pipelineSendsOnFlush() throws Exception {
        PipelineClient pipeline = cluster.pipelineClient();
        String one = keyOn(1, "pipe");
        String two = keyOn(2, "pipe");
        // Nothing is sent yet: EXISTS on both masters returns 0 and no future is done, so the
        // commands are still buffered.
        JimFuture<String> set = pipeline.set(one, "v");
        JimFuture<Long> incr = pipeline.incr(two);
        JimFuture<String> get = pipeline.get(one);
        assertEquals("0", standIns.redisCli(standIns.master(1), "EXISTS", one));
        assertEquals("0", standIns.redisCli(standIns.master(2), "EXISTS", two));
        assertFalse(set.isDone() || incr.isDone() || get.isDone());

        // flush sends the buffer. The set gives OK, the incr of the new key gives 1, and the get
        // sees "v" from the set queued earlier in the same batch.
        pipeline.flush();
        assertEquals("OK", set.get(5, TimeUnit.SECONDS));
        assertEquals(Long.valueOf(1), incr.get(5, TimeUnit.SECONDS));
        assertEquals("v", get.get(5, TimeUnit.SECONDS));
        assertEquals("1", standIns.redisCli(standIns.master(2), "GET", two));

        // A command still buffered when its client is destroyed fails instead of waiting on.
        DefaultUserParam param = standIns.param();
        // A second pipeline client buffers one set and is never flushed; destroying the singleton
        // for param must fail that future rather than leave get waiting the full 5 seconds.
        JimFuture<String> unsent = DefaultClusterHolder.getSingleton(param).pipelineClient().set(one, "unsent");
        DefaultClusterHolder.destroy(param);
        try {
            unsent.get(5, TimeUnit.SECONDS);
            fail("a command of a destroyed pipeline answered");
        } catch (CommandExecutionException expected) {
        }
    }

    @Test
    public void transactions() throws Exception {
        TransactionClient transaction = cluster.transactionClient();
        byte[] key = bytes(keyOn(1, "tx"));
        // shardKey binds the transaction to the key's shard before multi. exec returns results in
        // queue order: "OK" for set, 6 for incr of "5", and the raw bytes of "6" for get, because
        // the key was given as bytes.
        transaction.shardKey(key);
        transaction.multi();
        transaction.set(key, bytes("5"));
        transaction.incr(key);
        transaction.get(key);
        List<Object> results = transaction.exec().getResults();
        assertEquals(Arrays.asList("OK", 6L), results.subList(0, 2));
        assertArrayEquals(bytes("6"), (byte[]) results.get(2));

        transaction.multi();
        transaction.set(key, bytes("discarded"));
        // discard drops the queued set, so the key still holds "6".
        transaction.discard();
        assertArrayEquals(bytes("6"), cluster.get(key));
        // After close, each new round starts again with shardKey and multi.
        transaction.close();

        // A key of the other shard is refused; close ends the transaction all the same.
        transaction.shardKey(key);
        transaction.multi();
        try {
            // keyOn(2, ...) gives a key on the other shard, so set refuses it before exec with
            // IllegalOperationException.
            transaction.set(bytes(keyOn(2, "tx")), bytes("x"));
            fail("a key of another shard joined the transaction");
        } catch (IllegalOperationException expected) {
        }
        transaction.close();
        // The same client is used again after the refused round; one incr of 6 gives [7].
        transaction.shardKey(key);
        transaction.multi();
        transaction.incr(key);
        assertEquals(Arrays.<Object>asList(7L), transaction.exec().getResults());
        transaction.close();
    }

    @Test
    public void watchedKeyChangedElsewhereAbortsExec() throws Exception {
        TransactionClient transaction = cluster.transactionClient();
        String key = keyOn(2, "watch");
        transaction.shardKey(bytes(key));
        // The watch comes before multi. The SET through redis-cli on shard 2 changes the key after
        // the watch, so exec aborts and the value stays "elsewhere".
        transaction.watch(bytes(key));
        standIns.redisCli(standIns.master(2), "SET", key, "elsewhere");
        transaction.multi();
        transaction.set(bytes(key), bytes("mine"));
        TransactionResult result = transaction.exec();
        assertTrue(result.isAborted());
        assertEquals("elsewhere", cluster.get(key));

        transaction.watch(bytes(key));
        // unwatch clears the watch, so the outside SET that follows no longer aborts exec, and
        // "mine" is stored.
        transaction.unwatch();
        standIns.redisCli(standIns.master(2), "SET", key, "again");
        transaction.multi();
        transaction.set(bytes(key), bytes("mine"));
        assertFalse(transaction.exec().isAborted());
        assertEquals("mine", cluster.get(key));
        transaction.close();
    }
}
