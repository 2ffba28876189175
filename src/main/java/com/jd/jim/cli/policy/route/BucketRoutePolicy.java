/*
 * Routes keys to shards through a fixed table of 16384 buckets. The constructor expands each
 * shard's bucket ranges into a bucket-to-shard map, and it rejects layouts whose distinct bucket
 * count is not exactly 16384. To find a shard, a key is hashed, masked to an unsigned 32-bit value
 * and reduced modulo 16384 to get its bucket. The reverse direction finds a key that lands in a
 * given bucket. It uses a static cache shared by all instances, filled from a comma-separated
 * classpath resource. If that load fails, the cache is filled by hashing base-26 strings generated
 * from a counter that counts down from 456976.
 */
package com.jd.jim.cli.policy.route;

import com.jd.jim.cli.exception.JimException;
import com.jd.jim.cli.topology.Bucket;
import com.jd.jim.cli.topology.Shard;
import com.jd.jim.cli.util.ConversionUtils;
import com.jd.jim.cli.util.hash.Hashing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述：分桶计算策略
 * <br>
 */
public class BucketRoutePolicy implements RoutePolicy {
    private static Logger LOG = LoggerFactory.getLogger(BucketRoutePolicy.class);

    /**
     * Every key hash is reduced modulo this, so bucket numbers from hashing fall in 0 to 16383.
     */
    private static final int BUCKET_QUANTITY = 16384;

    /**
     * Default character encoding
     */
    private static final String UTF8 = "UTF-8";

    /**
     * Used both for key-to-bucket routing and for testing generated route keys, so the two
     * directions agree.
     */
    protected Hashing algo;

    /**
     * Stored as passed in, without a copy. allShards hands out copies of it.
     */
    protected List<Shard> originals;

    /**
     * Maps each bucket number to its owning shard. It is replaced as a whole at the end of
     * initialize.
     */
    protected HashMap<Long, Shard> nodes;

    /**
     * key file path in classpath
     */
    private static final String KEY_PATH = "META-INF/keys";
    /**
     * 指定槽位对应的key Map, 注意：不考虑内存对齐
     */
    private static final ConcurrentMap<Integer, String> SLOTS_KEY_MAP = new ConcurrentHashMap<Integer, String>(BUCKET_QUANTITY);

    /**
     * 从456976(26的4次方)开始递减生成key
     */
    private static final AtomicInteger BEGIN = new AtomicInteger(456976);

    /**
     * Uses murmur hash
     * @param shards list of shards
     */
    public BucketRoutePolicy(List<Shard>shards) {
        this(shards, Hashing.MURMUR_HASH);
    }

    /**
     * @param shards list of shards
     * @param hash hashing algorithm
     */
    public BucketRoutePolicy(List<Shard> shards, Hashing hash) {
        // Null or empty input is rejected here, before the hash is stored or any bucket map is
        // built.
        if(shards==null || shards.isEmpty()){
            throw new IllegalArgumentException("shards is null or empty.");
        }

        this.algo = hash;
        initialize(shards);
    }

    /**
     * initial
     * @param shards
     */
    protected void initialize(List<Shard> shards) {
        originals = shards;
        // The map is built locally and assigned to nodes only after the count check passes.
        HashMap<Long, Shard> newNodes = new HashMap();
        for (int i = 0; i < shards.size(); ++i) {
            Shard shard = shards.get(i);
            List<Bucket> scopesForThisShard = shard.getBuckets();
            // Each range is inclusive at both ends. Where ranges overlap, the shard listed later
            // overwrites the earlier one, and the overlap lowers the distinct count checked below.
            for(Bucket scope:scopesForThisShard){
                Integer bk = scope.getFrom();
                while (bk <= scope.getTo()){
                    newNodes.put(bk.longValue(), shard);
                    bk++;
                }
            }
        }
        // Only distinct bucket numbers are counted, not their values. Example: ranges 0-8191 and
        // 8192-16383 give 16384 and pass, while a gap or an overlap fails.
        if(newNodes.size() != BUCKET_QUANTITY){
            throw new IllegalArgumentException("The exact quantity of buckets should be 16384!");
        }
        nodes = newNodes;
    }

    /**
     * @param bucketNo bucketNo
     * @return {@link Shard}
     */
    @Override
    public Shard getShard(long bucketNo){
        // Returns null for a bucket number that has no entry in the map.
        return nodes.get(bucketNo);
    }

    /**
     * @param key value
     * @return {@link Shard}
     */
    @Override
    public final Shard getShard(byte[] key){
        // The mask treats the 32-bit hash as unsigned, so the modulo is never negative. Example: a
        // hash of -1 becomes 4294967295, and 4294967295 % 16384 = 16383.
        long bucketLong = 0xffffffffL & algo.hash(key);
        long bucket = bucketLong % BUCKET_QUANTITY;
        return nodes.get(bucket);
    }

    /**
     * put all ranges shard's slots
     * @param slot bucket
     * @return key for route slot
     */
    @Override
    public String getRouteKeyByBucketNo(int slot) {
        if(slot < 0 || slot > 16383){
            throw new IllegalArgumentException(String.format("The slot must between 0 and 16383, please check the bucketNo[%d]", slot));
        }
        String neededKey;
        // Fast path without locking, since the map is concurrent.
        if((neededKey = SLOTS_KEY_MAP.get(slot)) != null){
            return neededKey;
        }else{
            // Double-checked under a class-wide lock, so only one thread loads at a time, and a
            // thread that waited skips loading if the slot was filled meanwhile.
            synchronized(BucketRoutePolicy.class){
                if((neededKey = SLOTS_KEY_MAP.get(slot)) != null){
                    if (LOG.isDebugEnabled()) {
                        LOG.info("get route key[{}] from cache ", neededKey);
                    }
                }else{
                    BufferedReader reader = null;
                    try {
                        if (LOG.isDebugEnabled()) {
                            LOG.info("load key from bucketNO {} the META/key", slot);
                        }
                        // Any failure here lands in the catch and falls back to computing every
                        // key in memory. This includes a missing resource, where getResource
                        // returns null, and an empty file, where readLine returns null.
                        InputStream inputStream = this.getClass().getClassLoader().getResource(KEY_PATH).openStream();
                        reader = new BufferedReader(new InputStreamReader(inputStream));
                        String  loadString = reader.readLine();
                        // The file is one comma-separated line, and position i holds the key for
                        // bucket i. putIfAbsent keeps entries already cached.
                        String[] keys = loadString.split(",");
                        for(int i = 0; i < keys.length; i++){
                            SLOTS_KEY_MAP.putIfAbsent(i, keys[i]);
                        }
                    } catch (Exception e) {
                        // key表不存在，直接从内存中计算
                        generateAllRouteKey();
                    } finally{
                        if(reader != null){
                            try {
                                reader.close();
                            } catch (IOException e) {
                                LOG.error("get route key[{}],close fails,bucketNo:{}", neededKey, slot, e);
                            }
                        }
                    }
                }
            }
        }
        // Read from the cache again after loading. It is null if the file had fewer entries than
        // this slot.
        return  SLOTS_KEY_MAP.get(slot);
    }

    /**
     * 计算route key
     * @param keyBytes key
     * @return bucketNo
     */
    @Override
    public int getBucketNoByRouteKey(byte[] keyBytes){
        // Same mask and modulo as getShard(byte[]), so the bucket found here for a key is the one
        // whose shard getShard picks.
        long bucketLong = 0xffffffffL & algo.hash(keyBytes);
        return (int)(bucketLong % BUCKET_QUANTITY);
    }

    /**
     * return all shards.
     * @return survive shards 
     */
    @Override
    public List<Shard> allShards() {
        // 防止外部修改
        return new ArrayList<Shard>(originals);
    }

    /**
     * 从内存中计算所有槽的路由key
     */
    private void generateAllRouteKey() {
        // Because every generated candidate is cached in whatever bucket it lands in, later slots
        // are often already filled by earlier searches.
        for (int bucketNo = 0; bucketNo<BUCKET_QUANTITY; bucketNo++) {
            getRouteKeyByBucketNoFromMem(bucketNo);
        }
    }

    /**
     * 获取槽路由，先从内存中计算
     * @param slot             桶号
     * @return                  路由号
     *
     */
    public String getRouteKeyByBucketNoFromMem(int slot){
        if(slot < 0 || slot > (BUCKET_QUANTITY-1)){
            throw new IllegalArgumentException(String.format("The slot must between 0 and 16383, please check the bucketNo[%d]", slot));
        }
        String neededKey;
        if((neededKey= SLOTS_KEY_MAP.get(slot)) != null){
            return neededKey;
        }else{
            // Each pass takes the next value of the shared descending counter, converts it to base
            // 26 and hashes it. The candidate is cached for its own bucket, first one wins, and
            // the loop ends once one lands in the requested slot.
            while(true){
                neededKey = ConversionUtils.toNumberSystem26(BEGIN.getAndDecrement());
                int slotInner = getBucketNoByRouteKey(neededKey.getBytes(Charset.forName(UTF8)));
                SLOTS_KEY_MAP.putIfAbsent(slotInner, neededKey);
                if(slotInner == slot){
                    return neededKey;
                }
                // A counter below zero means candidates ran out before one hit this slot, so the
                // search stops with JimException.
                if(BEGIN.get() < 0){
                    throw new JimException(String.format("Cannot find the needed key which included in the bucketNo[%d]", slot));
                }
            }
        }
    }
}
