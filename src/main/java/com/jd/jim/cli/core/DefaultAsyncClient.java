/*
 * Routes multi-key reads and multi-key set and list commands of an async client to the shards of a
 * cluster. Multi-get groups keys by shard and sends one request per shard, then maps each shard's
 * answers back to the caller's positions. The blocking variants wait within one timeout budget
 * taken from the context, and retry a failing shard on its other readable nodes. The string
 * variant can also answer keys from a local cache first. Methods check a shared destroyed flag
 * before sending and throw once destroy has run.
 */
package com.jd.jim.cli.core;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.jd.jim.cli.AsyncClient;
import com.jd.jim.cli.JimFuture;
import com.jd.jim.cli.exception.CommandExecutionException;
import com.jd.jim.cli.exception.IllegalOperationException;
import com.jd.jim.cli.exception.JimException;
import com.jd.jim.cli.topology.Shard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Abstract: single-key commands from AsyncClient such as get are not implemented here, so a
 * concrete subclass must supply them before mGet can use them.
 */
@ThreadSafe
public abstract class DefaultAsyncClient implements AsyncClient, Destroyable {
    /**
     * Set once by destroy and never reset; checked before commands are sent, so a destroyed client
     * throws IllegalOperationException instead of reaching the destroyed shard client supplier.
     */
    protected final AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * Supplies the total timeout in milliseconds and the read policy that chooses which readable
     * node of a shard is tried first and which next.
     */
    protected JimContext context;
    /**
     * Maps keys to shards and hands out the per-shard binary or string clients; this one instance
     * serves every call and is destroyed together with this client.
     */
    protected final AsyncShardClientSupplier shardClientSupplier;
    /**
     * May be null; when it is null or local caching is off, the string multi-get goes straight to
     * the shards.
     */
    protected final CacheManager cacheManager;


    public DefaultAsyncClient(JimContext context, CacheManager cacheManager) {
        this.context = context;
        this.shardClientSupplier = new AsyncShardClientSupplier(context, true);
        this.cacheManager = cacheManager;
    }


    @Override
    public void destroy() {
        // compareAndSet lets exactly one caller move the flag from false to true, so the supplier
        // is destroyed once even if destroy races or is called again.
        if (destroyed.compareAndSet(false, true)) {
            shardClientSupplier.destroy();
        }
    }

    /**
     * Issues one get per key and returns the futures in key order; null or empty input returns an
     * empty list before the destroyed check, so it succeeds even on a destroyed client.
     */
    @Override
    public List<JimFuture<String>> mGet(String... keys) {
        if (keys == null || keys.length == 0) {
            return Lists.newArrayList();
        }

        if (destroyed.get()) {
            throw new IllegalOperationException("The cluster has been destroyed, no longer able to execute command.");
        }
        List<JimFuture<String>> responses = new ArrayList<JimFuture<String>>(keys.length);

        for (String key : keys) {
            JimFuture<String> response = get(key);
            responses.add(response);
        }
        return responses;
    }

    /**
     * Binary twin of the string mGet: one get future per key, same order, same empty-input
     * shortcut.
     */
    @Override
    public List<JimFuture<byte[]>> mGet(byte[]... keys) {
        if (keys == null || keys.length == 0) {
            return Lists.newArrayList();
        }

        if (destroyed.get()) {
            throw new IllegalOperationException("The cluster has been destroyed, no longer able to execute command.");
        }
        List<JimFuture<byte[]>> responses = new ArrayList<JimFuture<byte[]>>(keys.length);
        for (byte[] key : keys) {
            JimFuture<byte[]> response = get(key);
            responses.add(response);
        }

        return responses;
    }


    /**
     * Sends one request per shard instead of one per key. Each future in the returned map is
     * paired with the input positions its list answers, in the same order, so element i of the
     * list belongs to the key at the i-th listed position. Example: keys [a,b,c] with a and c on
     * one shard and b on another give two futures, paired with [0,2] and [1]. Unlike mGet, the
     * destroyed check runs before the empty check.
     */
    public Map<JimFuture<List<byte[]>>, List<Integer>> innerMGet(byte[]... keys) {
        if (destroyed.get()) {
            throw new IllegalOperationException("The cluster has been destroyed, no longer able to execute command.");
        }
        if (keys == null || keys.length == 0) {
            return Maps.newHashMap();
        }

        Map<JimFuture<List<byte[]>>, List<Integer>> result = new HashMap<JimFuture<List<byte[]>>, List<Integer>>();

        Map<Shard, Map<Integer, byte[]>> partitions = groupByShard(keys);
        for (Map.Entry<Shard, Map<Integer, byte[]>> partition : partitions.entrySet()) {
            Shard shard = partition.getKey();
            Map<Integer, byte[]> mapper = partition.getValue();
            // Both arrays are filled in one pass over the same entries, so indexsOneShard[i] is
            // the input position of keysOneShard[i].
            Integer[] indexsOneShard = new Integer[mapper.size()];
            byte[][] keysOneShard = new byte[mapper.size()][];
            int i = 0;
            for (Map.Entry<Integer, byte[]> keyEntry : mapper.entrySet()) {
                indexsOneShard[i] = keyEntry.getKey();
                keysOneShard[i] = keyEntry.getValue();
                i++;
            }

            JimFuture<List<byte[]>> future = shardClientSupplier.shardClientForBinary(shard).innerMGet(keysOneShard);
            result.put(future, Arrays.asList(indexsOneShard));
        }

        return result;
    }


    /**
     * String twin of the binary innerMGet, with the same grouping and index pairing.
     */
    public Map<JimFuture<List<String>>, List<Integer>> innerMGet(String... keys) {
        if (destroyed.get()) {
            throw new IllegalOperationException("The cluster has been destroyed, no longer able to execute command.");
        }
        if (keys == null || keys.length == 0) {
            return Maps.newHashMap();
        }

        Map<JimFuture<List<String>>, List<Integer>> result = new HashMap<JimFuture<List<String>>, List<Integer>>();

        Map<Shard, Map<Integer, String>> partitions = groupByShard(keys);
        for (Map.Entry<Shard, Map<Integer, String>> partition : partitions.entrySet()) {
            Shard shard = partition.getKey();
            Map<Integer, String> mapper = partition.getValue();
            Integer[] indexsOneShard = new Integer[mapper.size()];
            String[] keysOneShard = new String[mapper.size()];
            int i = 0;
            for (Map.Entry<Integer, String> keyEntry : mapper.entrySet()) {
                indexsOneShard[i] = keyEntry.getKey();
                keysOneShard[i] = keyEntry.getValue();
                i++;
            }

            JimFuture<List<String>> future = shardClientSupplier.shardClientForString(shard).innerMGet(keysOneShard);
            result.put(future, Arrays.asList(indexsOneShard));
        }

        return result;
    }

    /**
     * Blocking string multi-get that returns values in the caller's key order; positions no answer
     * fills stay null. The whole call, including cache lookups, waits and retries, shares one
     * budget of context.getTimeout() milliseconds measured from startTime.
     */
    public List<String> innerAyncMGet(String... keys) {
        if (destroyed.get()) {
            throw new IllegalOperationException("The cluster has been destroyed, no longer able to execute command.");
        }

        if (keys == null || keys.length == 0) {
            return new ArrayList<String>();
        }
        long startTime = System.currentTimeMillis();



        String[] result = new String[keys.length];
        Map<Integer,String> mapKeys = null;
        // Local-cache pass: hits are written straight into result, while misses and keys the cache
        // may not hold go into mapKeys as position to key, in position order because it is a
        // LinkedHashMap. Example: keys [a,b,c] with only b cached give result [null,vb,null] and
        // mapKeys {0=a, 2=c}.
        if (cacheManager != null && cacheManager.isUseLocalCache()) {
            mapKeys = new LinkedHashMap<Integer,String>();
            int pos = 0;
            for (String key : keys) {
                if (cacheManager.keyCanLocalCache(key)) {
                    String val = cacheManager.get(key, "get");
                    if (val != null) {
                        result[pos] = val;
                    } else {
                        mapKeys.put(pos, key);
                    }
                } else {
                    mapKeys.put(pos, key);
                }
                pos++;
            }

            // Throws if the cache pass alone used up the timeout, before any shard is asked.
            long leftTime = context.getTimeout()-  (System.currentTimeMillis() - startTime);
            if (leftTime < 0) {
                throw new JimException("mget local cache execute timeout");
            }

            // Every key was a cache hit, so no shard request is needed.
            if (mapKeys.isEmpty()) {
                return Arrays.asList(result);
            }
            List<String> list = new ArrayList<String>(mapKeys.values());
            String[] arrKeys = new String[list.size()];
            // keys now holds only the misses, [a,c] in the example, so the shard grouping below
            // numbers them 0 and 1 rather than by their original positions; the write-back step
            // maps them back.
            keys = list.toArray(arrKeys);

        }

        // One entry per shard request; ShardMgetInfo keeps the keys, their positions and the node
        // in use, so a failed request can be resent to another node.
        Map<JimFuture<List<String>>, ShardMgetInfo<String[]>> futureResult = new HashMap<JimFuture<List<String>>, ShardMgetInfo<String[]>>();

        Map<Shard, Map<Integer, String>> partitions = groupByShard(keys);
        for (Map.Entry<Shard, Map<Integer, String>> partition : partitions.entrySet()) {
            Shard shard = partition.getKey();
            Map<Integer, String> mapper = partition.getValue();
            Integer[] indexsOneShard = new Integer[mapper.size()];
            String[] keysOneShard = new String[mapper.size()];
            int i = 0;
            for (Map.Entry<Integer, String> keyEntry : mapper.entrySet()) {
                indexsOneShard[i] = keyEntry.getKey();
                keysOneShard[i] = keyEntry.getValue();
                i++;
            }

            int readableSize = shard.sizeReadableNode();
            // The read policy picks the first readable node; begin is stored both as origin and as
            // the current node, so retries can tell when they have come back to the start.
            int begin = context.getReadPolicy().startIndex(readableSize);
            ShardMgetInfo<String[]> shardMgetInfo = new ShardMgetInfo<String[]>(shard, keysOneShard, indexsOneShard, begin, begin, startTime);
            // Every shard request is issued before any is waited on, so the shards work on them at
            // the same time.
            JimFuture<List<String>> future = shardClientSupplier.shardClientForString(shard).innerMGet(begin, keysOneShard);
            futureResult.put(future, shardMgetInfo);
        }





        JimFuture<List<String>> future = null;
        List<Integer> indexs = null;
        ShardMgetInfo<String[]> shardMgetInfo = null;

        try {
            for (Map.Entry<JimFuture<List<String>>, ShardMgetInfo<String[]>> item : futureResult.entrySet()) {
                future = item.getKey();
                shardMgetInfo = item.getValue();
                indexs = Arrays.asList(shardMgetInfo.indexsOneShard);
                List<String> itemVals = null;
                try {
                    // Remaining budget is the timeout minus the time spent since startTime; once
                    // it is spent, get is given 0 instead of a negative value.
                    long leftTime = context.getTimeout() - (System.currentTimeMillis() - startTime);
                    itemVals = future.get(leftTime > 0 ? leftTime : 0, TimeUnit.MILLISECONDS);
                } catch (Exception ex) {
                    // Any failure on this shard, not only a timeout, resends the same keys to the
                    // next readable node; the retry counts against the same startTime budget.
                    itemVals = mgetStringRetries(shardMgetInfo);
                }


                // With the cache on, answers are also written back to the cache, and positions may
                // need remapping.
                if (cacheManager != null && cacheManager.isUseLocalCache()) {
                    String[] keysOneShard = shardMgetInfo.keysOneShard;
                    for (int i = 0; i < itemVals.size(); i++) {
                        String val = itemVals.get(i);
                        String key = keysOneShard[i];



                        // keys shorter than result means some keys were cache hits and keys was
                        // replaced by the misses, so indexs hold positions in the reduced array
                        // and the original position is looked up in mapKeys by key. With no hits
                        // the reduced array has the original length and order, so indexs are
                        // already original positions.
                        if (keys.length < result.length){
                            // getKey removes the entry it returns, so a key repeated in the
                            // request fills each of its positions in turn: keys [a,b,a] with b
                            // cached give mapKeys {0=a, 2=a}, and the two answers for a land at 0
                            // and then 2.
                            Integer pos = getKey(mapKeys,key);
                            result[pos] = val;
                        } else {
                            result[indexs.get(i)] = val;
                        }


                        // Each answer for a key the cache may hold is stored under the same "get"
                        // tag used for the lookup, including a null answer if the shard returned
                        // one.
                        if (cacheManager.keyCanLocalCache(key)) {
                            cacheManager.put(key,"get",val);
                        }
                    }

                } else {
                    // Without the cache keys were never reduced, so indexs are original positions;
                    // this relies on a shard's list holding one value per sent key in the same
                    // order.
                    for (int i = 0; i < itemVals.size(); i++) {
                        result[indexs.get(i)] = itemVals.get(i);
                    }
                }
            }


        } catch (Exception ex) {
            // Any failure, including a retry that ran out of nodes, is rethrown as JimException
            // carrying getMatrix() of the shard future being handled at that moment.
            throw new JimException(String.format("mget timeout because of [%s]", future.getMatrix()), ex);
        }

        return Arrays.asList(result);
    }

    /**
     * Returns the position of the first entry whose value equals value and removes that entry, or
     * -1 when none matches; a null map throws JimException. The removal is followed at once by
     * break, so the iterator is not used after the map changes.
     */
    private Integer getKey(Map<Integer,String> map,String value){
        if (map == null) {
            throw new JimException("local cache temp map is null");
        }
        Integer key = -1;
        for(Map.Entry<Integer,String> entry : map.entrySet()) {
            if(value.equals(entry.getValue())) {
                key =  entry.getKey();
                map.remove(key);
                break;
            }
        }
        return key;
    }

    /**
     * Binary counterpart of the string version without a local cache: groups by shard, sends to
     * the read policy's first node, waits within the shared budget and retries on other nodes.
     */
    public List<byte[]> innerAyncMGet(byte[]... keys) {
        if (destroyed.get()) {
            throw new IllegalOperationException("The cluster has been destroyed, no longer able to execute command.");
        }

        if (keys == null || keys.length == 0) {
            return new ArrayList<byte[]>();
        }
        long startTime = System.currentTimeMillis();

        Map<JimFuture<List<byte[]>>, ShardMgetInfo<byte[][]>> futureResult = new HashMap<JimFuture<List<byte[]>>, ShardMgetInfo<byte[][]>>();

        Map<Shard, Map<Integer, byte[]>> partitions = groupByShard(keys);
        for (Map.Entry<Shard, Map<Integer, byte[]>> partition : partitions.entrySet()) {
            Shard shard = partition.getKey();
            Map<Integer, byte[]> mapper = partition.getValue();
            Integer[] indexsOneShard = new Integer[mapper.size()];
            byte[][] keysOneShard = new byte[mapper.size()][];
            int i = 0;
            for (Map.Entry<Integer, byte[]> keyEntry : mapper.entrySet()) {
                indexsOneShard[i] = keyEntry.getKey();
                keysOneShard[i] = keyEntry.getValue();
                i++;
            }


            int readableSize = shard.sizeReadableNode();
            int begin = context.getReadPolicy().startIndex(readableSize);
            ShardMgetInfo<byte[][]> shardMgetInfo = new ShardMgetInfo<byte[][]>(shard, keysOneShard, indexsOneShard, begin, begin, startTime);
            JimFuture<List<byte[]>> future = shardClientSupplier.shardClientForBinary(shard).innerMGet(begin, keysOneShard);
            futureResult.put(future, shardMgetInfo);
        }


        // Sized to the caller's key count; each shard's answers are placed at their input
        // positions.
        byte[][] result = new byte[keys.length][];


        JimFuture<List<byte[]>> future = null;
        List<Integer> indexs = null;
        ShardMgetInfo<byte[][]> shardMgetInfo = null;
        try {
            for (Map.Entry<JimFuture<List<byte[]>>, ShardMgetInfo<byte[][]>> item : futureResult.entrySet()) {
                future = item.getKey();
                shardMgetInfo = item.getValue();
                indexs = Arrays.asList(shardMgetInfo.indexsOneShard);
                List<byte[]> itemVals = null;
                try {
                    long leftTime = context.getTimeout() - (System.currentTimeMillis() - startTime);
                    itemVals = future.get(leftTime > 0 ? leftTime : 0, TimeUnit.MILLISECONDS);
                } catch (Exception ex) {
                    itemVals = mgetByteRetries(shardMgetInfo);
                }

                // Element i of a shard's answer belongs to the key at input position
                // indexs.get(i).
                for (int i = 0; i < itemVals.size(); i++) {
                    result[indexs.get(i)] = itemVals.get(i);
                }
            }
        } catch (Exception ex) {
            throw new JimException(String.format("mget timeout because of [%s]", future.getMatrix()), ex);
        }

        return Arrays.asList(result);
    }

    /**
     * Per-shard retry state for one blocking multi-get. origin is the node index tried first and
     * never changes; begin is the node index last tried and is moved forward by each retry.
     * startTime is the start of the whole multi-get, so retries count against the caller's budget
     * rather than a fresh one.
     */
    private class ShardMgetInfo<T> {
        private final Shard shard;
        private final T keysOneShard;
        private final Integer[] indexsOneShard;
        private final int origin;
        private int begin;
        private final long startTime;

        public ShardMgetInfo(Shard shard, T keysOneShard, Integer[] indexsOneShard, int origin, int begin,long startTime) {
            this.begin = begin;
            this.shard = shard;
            this.keysOneShard = keysOneShard;
            this.indexsOneShard = indexsOneShard;
            this.origin = origin;
            this.startTime = startTime;
        }

        public void setBegin(int begin) {
            this.begin = begin;
        }
    }


    /**
     * Moves to the read policy's next node after the one last tried and resends the shard's keys
     * there, waiting only for what remains of the budget. On failure it recurses to the node after
     * that, and stops with CommandExecutionException when the next index equals origin. Example
     * with three readable nodes, origin 1, and a policy that steps by one and wraps: failures on
     * nodes 1, 2 and 0 lead back to 1 and the throw.
     */
    private List<String> mgetStringRetries(ShardMgetInfo<String[]> shardMgetInfo) {
        Shard shard = shardMgetInfo.shard;
        int begin = shardMgetInfo.begin;

        int readableSize = shard.sizeReadableNode();
        int nextBegin = context.getReadPolicy().nextIndex(begin, readableSize);
        if (nextBegin == shardMgetInfo.origin) {
            throw new CommandExecutionException("No execute node!");
        }
        String[] keysOneShard = shardMgetInfo.keysOneShard;
        // begin is saved before sending, so the recursive call continues from this node even if
        // the send itself throws.
        shardMgetInfo.setBegin(nextBegin);

        try {
            JimFuture<List<String>> jimFuture = shardClientSupplier.shardClientForString(shard).innerMGet(nextBegin, keysOneShard);
            long leftTime = context.getTimeout() - (System.currentTimeMillis() - shardMgetInfo.startTime);
            return jimFuture.get(leftTime > 0 ? leftTime : 0, TimeUnit.MILLISECONDS);

        } catch (Exception ex) {
            return mgetStringRetries(shardMgetInfo);
        }
    }

    /**
     * Binary twin of mgetStringRetries, with the same node walk, shared budget and stop at origin.
     */
    private List<byte[]> mgetByteRetries(ShardMgetInfo<byte[][]> shardMgetInfo) {
        Shard shard = shardMgetInfo.shard;
        int begin = shardMgetInfo.begin;

        int readableSize = shard.sizeReadableNode();
        int nextBegin = context.getReadPolicy().nextIndex(begin, readableSize);
        if (nextBegin == shardMgetInfo.origin) {
            throw new CommandExecutionException("No execute node!");
        }
        byte[][] keysOneShard = shardMgetInfo.keysOneShard;
        shardMgetInfo.setBegin(nextBegin);

        try {
            JimFuture<List<byte[]>> jimFuture = shardClientSupplier.shardClientForBinary(shard).innerMGet(nextBegin, keysOneShard);
            long leftTime = context.getTimeout() - (System.currentTimeMillis() - shardMgetInfo.startTime);
            return jimFuture.get(leftTime > 0 ? leftTime : 0, TimeUnit.MILLISECONDS);

        } catch (Exception ex) {
            return mgetByteRetries(shardMgetInfo);
        }
    }


    /**
     * Buckets keys by the shard getShard assigns, keeping each key's input position, so a key
     * given twice stays twice under different positions. Shards are matched as HashMap keys
     * through their equals and hashCode.
     */
    private Map<Shard, Map<Integer, String>> groupByShard(String[] keys) {
        Map<Shard, Map<Integer, String>> partitions = new HashMap<Shard, Map<Integer, String>>(keys.length);
        Shard shard;
        Map<Integer, String> ownedKeys;
        int len = keys.length;
        for (int i = 0; i < len; i++) {
            shard = shardClientSupplier.getShard(keys[i]);

            ownedKeys = partitions.get(shard);
            if (ownedKeys == null) {
                ownedKeys = new HashMap<Integer, String>();
                partitions.put(shard, ownedKeys);
            }
            ownedKeys.put(i, keys[i]);
        }
        return partitions;
    }

    /**
     * Binary twin of the String grouping; the byte arrays are stored as values, not map keys, so
     * their identity-based equals does not affect grouping.
     */
    private Map<Shard, Map<Integer, byte[]>> groupByShard(byte[][] keys) {
        Map<Shard, Map<Integer, byte[]>> partitions = new HashMap<Shard, Map<Integer, byte[]>>(keys.length);
        Shard shard;
        Map<Integer, byte[]> ownedKeys;
        int len = keys.length;
        for (int i = 0; i < len; i++) {
            shard = shardClientSupplier.getShard(keys[i]);

            ownedKeys = partitions.get(shard);
            if (ownedKeys == null) {
                ownedKeys = new HashMap<Integer, byte[]>();
                partitions.put(shard, ownedKeys);
            }
            ownedKeys.put(i, keys[i]);
        }
        return partitions;
    }
    // Helper: check whether this cluster is destroyed, and raise an exception for command execution
    private void checkClusterIfDestroyed() {
        if (destroyed.get()) {
            throw new IllegalOperationException("The cluster has been destroyed, no longer able to execute command.");
        }
    }

    @Override
    public JimFuture<Boolean> sMove(byte[] source, byte[] destination, byte[] value) {
        checkClusterIfDestroyed();

        // Multi-key commands are sent to the single shard chosen by getHashTagShardForKeys from all
        // the given keys, and that server runs them as one command.
        Shard shard = shardClientSupplier.getHashTagShardForKeys(source, destination);
        return shardClientSupplier.shardClientForBinary(shard).sMove(source, destination, value);
    }

    @Override
    public JimFuture<Boolean> sMove(String source, String destination, String value) {
        checkClusterIfDestroyed();

        Shard shard = shardClientSupplier.getHashTagShardForKeys(source, destination);
        return shardClientSupplier.shardClientForString(shard).sMove(source, destination, value);
    }

    @Override
    public JimFuture<Set<byte[]>> sInter(byte[]... keys) {
        checkClusterIfDestroyed();

        Shard shard = shardClientSupplier.getHashTagShardForKeys(keys);
        return shardClientSupplier.shardClientForBinary(shard).sInter(keys);
    }

    @Override
    public JimFuture<Set<String>> sInter(String... keys) {
        checkClusterIfDestroyed();

        Shard shard = shardClientSupplier.getHashTagShardForKeys(keys);
        return shardClientSupplier.shardClientForString(shard).sInter(keys);

    }

    /**
     * Store variants route with getHashTagShardByRouteKey, passing the destination apart from the
     * source keys, rather than getHashTagShardForKeys over all keys.
     */
    @Override
    public JimFuture<Long> sInterStore(byte[] destination, byte[]... keys) {
        checkClusterIfDestroyed();

        Shard shard = shardClientSupplier.getHashTagShardByRouteKey(destination, keys);
        return shardClientSupplier.shardClientForBinary(shard).sInterStore(destination, keys);
    }

    @Override
    public JimFuture<Long> sInterStore(String destination, String... keys) {
        checkClusterIfDestroyed();

        Shard shard = shardClientSupplier.getHashTagShardByRouteKey(destination, keys);
        return shardClientSupplier.shardClientForString(shard).sInterStore(destination, keys);
    }

    @Override
    public JimFuture<Set<byte[]>> sUnion(byte[]... keys) {
        checkClusterIfDestroyed();

        Shard shard = shardClientSupplier.getHashTagShardForKeys(keys);
        return shardClientSupplier.shardClientForBinary(shard).sUnion(keys);
    }

    @Override
    public JimFuture<Set<String>> sUnion(String... keys) {
        checkClusterIfDestroyed();

        Shard shard = shardClientSupplier.getHashTagShardForKeys(keys);
        return shardClientSupplier.shardClientForString(shard).sUnion(keys);
    }

    @Override
    public JimFuture<Long> sUnionStore(byte[] destination, byte[]... keys) {
        checkClusterIfDestroyed();

        Shard shard = shardClientSupplier.getHashTagShardByRouteKey(destination, keys);
        return shardClientSupplier.shardClientForBinary(shard).sUnionStore(destination, keys);
    }

    @Override
    public JimFuture<Long> sUnionStore(String destination, String... keys) {
        checkClusterIfDestroyed();

        Shard shard = shardClientSupplier.getHashTagShardByRouteKey(destination, keys);
        return shardClientSupplier.shardClientForString(shard).sUnionStore(destination, keys);
    }

    @Override
    public JimFuture<byte[]> rPopLPush(byte[] source, byte[] destination) {
        checkClusterIfDestroyed();

        // The binary form wraps destination in a one-element array for the route-key call; the
        // String form passes it directly.
        Shard shard = shardClientSupplier.getHashTagShardByRouteKey(source, new byte[][]{destination});
        return shardClientSupplier.shardClientForBinary(shard).rPopLPush(source, destination);
    }

    @Override
    public JimFuture<String> rPopLPush(String source, String destination) {
        checkClusterIfDestroyed();

        Shard shard = shardClientSupplier.getHashTagShardByRouteKey(source, destination);
        return shardClientSupplier.shardClientForString(shard).rPopLPush(source, destination);
    }


    @Override
    public JimFuture<Set<String>> sDiff(String... keys) {
        checkClusterIfDestroyed();

        Shard shard = shardClientSupplier.getHashTagShardForKeys(keys);
        return shardClientSupplier.shardClientForString(shard).sDiff(keys);
    }

    @Override
    public JimFuture<Set<byte[]>> sDiff(byte[]... keys) {
        checkClusterIfDestroyed();

        Shard shard = shardClientSupplier.getHashTagShardForKeys(keys);
        return shardClientSupplier.shardClientForBinary(shard).sDiff(keys);
    }

    /**
     * Same routing as the other store commands: destKey is passed apart from the source keys.
     */
    @Override
    public JimFuture<Long> sDiffStore(byte[] destKey, byte[]... keys) {
        checkClusterIfDestroyed();

        Shard shard = shardClientSupplier.getHashTagShardByRouteKey(destKey, keys);
        return shardClientSupplier.shardClientForBinary(shard).sDiffStore(destKey, keys);

    }

    @Override
    public JimFuture<Long> sDiffStore(String destKey, String... keys) {
        checkClusterIfDestroyed();

        Shard shard = shardClientSupplier.getHashTagShardByRouteKey(destKey, keys);
        return shardClientSupplier.shardClientForString(shard).sDiffStore(destKey, keys);
    }


}
