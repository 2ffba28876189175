/*
 * Exposes the string-typed command set for one shard: each method builds a command with the
 * inherited commandBuilder, hands it to syncExecute and returns what that yields. Keys and values
 * become bytes through the codec returned by getJimCodec. Six read methods (get, getRange, strLen,
 * hGet, hMGet and hExists) first consult an optional CacheManager when it reports that the key can
 * be cached locally, and all but hExists fill it from the server on a miss. Cache entries are
 * addressed by the key plus a sub-field string, and no method here updates or removes them when a
 * write command runs.
 */
package com.jd.jim.cli.core;

import com.jd.jim.cli.command.CommandsForString;
import com.jd.jim.cli.exception.MultiKeysException;
import com.jd.jim.cli.exception.MultiKeysReturnException;
import com.jd.jim.cli.protocol.DataType;
import com.jd.jim.cli.protocol.KeyScanResult;
import com.jd.jim.cli.protocol.Position;
import com.jd.jim.cli.protocol.ScanOptions;
import com.jd.jim.cli.protocol.ScanResult;
import com.jd.jim.cli.protocol.ScriptOutputType;
import com.jd.jim.cli.protocol.SortParameters;
import com.jd.jim.cli.protocol.ZSetTuple;
import com.jd.jim.cli.serializer.JimCodec;
import com.jd.jim.cli.topology.Shard;
import com.jd.jim.cli.util.SafeEncoder;
import com.jd.jim.cli.util.TimeoutUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Both type parameters of BaseShardClient are String, so every key, value, field and member passed
 * in or returned goes through the String codec below.
 */
public class ShardClientForString extends BaseShardClient<String, String> implements CommandsForString {

    /**
     * May be null; every cached read checks for null first, so a null manager sends all reads
     * straight to the server. Only the cached read paths use it, and they write to it solely
     * through put after a miss.
     */
    private final CacheManager cacheManager;

    /**
     * All arguments except cacheManager go unchanged to BaseShardClient; cacheManager is kept here
     * because only this class's read methods consult it.
     */
    public ShardClientForString(Shard shard, JimContext context, ConnectionSupplier connectionSupplier, Boolean autoFlush, boolean isTransaction, ConnectionPoolManager connectionPoolManager, CacheManager cacheManager) {
        super(shard, context, connectionSupplier, autoFlush, isTransaction, connectionPoolManager);
        this.cacheManager = cacheManager;
    }

    @Override
    protected JimCodec<String, String> getJimCodec() {
        return new JimCodec<String, String>(context) {
            @Override
            public String decodeKey(ByteBuffer bytes) {
                // Copies the buffer's bytes with getBytes and turns them into a String with
                // SafeEncoder, without the serializer used for values.
                return SafeEncoder.encode(getBytes(bytes));
            }

            @Override
            public String decodeValue(ByteBuffer bytes) {
                // The serializer's result is cast to String, so a serializer that returns another
                // type makes this throw ClassCastException.
                return (String) jimContext.getStringSerializer().deserialize(getBytes(bytes));
            }

            @Override
            public byte[] encodeKey(String key) {
                // Mirrors decodeKey, so a key written and read back goes through SafeEncoder in
                // both directions.
                return SafeEncoder.encode(key);
            }

            @Override
            public byte[] encodeValue(String value) {
                // Mirrors decodeValue, so values must be read back with the same string serializer
                // that wrote them.
                return jimContext.getStringSerializer().serialize(value);
            }
        };
    }

    @Override
    public Boolean exists(String key) {
        // Like most methods in this class, a plain pass-through: no local cache is read or
        // written, and the result is whatever syncExecute returns for the built command.
        return syncExecute(commandBuilder.exists(key));
    }

    @Override
    public Long del(String key) {
        return syncExecute(commandBuilder.del(key));
    }

    @Override
    public Long del(String... keys) throws MultiKeysException {
        // All keys go into one command built by commandBuilder.del; the method declares
        // MultiKeysException rather than splitting the keys into several calls.
        return syncExecute(commandBuilder.del(keys));
    }

    @Override
    public DataType type(String key) {
        return syncExecute(commandBuilder.type(key));
    }

    @Override
    public Boolean expire(String key, long timeout, TimeUnit unit) {
        // The timeout and its unit are passed to commandBuilder as given; pExpire below hands over
        // the same pair, so any unit conversion is the builder's job.
        return syncExecute(commandBuilder.expire(key, timeout, unit));
    }

    @Override
    public Boolean pExpire(String key, long timeout, TimeUnit unit) {
        return syncExecute(commandBuilder.pExpire(key, timeout, unit));
    }

    @Override
    public Boolean expireAt(String key, Date date) {
        // Takes an absolute Date rather than a relative timeout; pExpireAt below takes the same
        // argument type.
        return syncExecute(commandBuilder.expireAt(key, date));
    }

    @Override
    public Boolean pExpireAt(String key, Date date) {
        return syncExecute(commandBuilder.pExpireAt(key, date));
    }

    @Override
    public Boolean persist(String key) {
        return syncExecute(commandBuilder.persist(key));
    }

    @Override
    public Long ttl(String key) {
        return syncExecute(commandBuilder.ttl(key));
    }

    @Override
    public Long pTtl(String key) {
        return syncExecute(commandBuilder.pTtl(key));
    }

    @Override
    public List<String> sort(String key) {
        // The no-parameter overload builds a separate command rather than delegating to the
        // overload with SortParameters.
        return syncExecute(commandBuilder.sort(key));
    }

    @Override
    public List<String> sort(String key, SortParameters params) {
        return syncExecute(commandBuilder.sort(key, params));
    }

    @Override
    public byte[] dump(String key) {
        return syncExecute(commandBuilder.dump(key));
    }

    @Override
    public KeyScanResult<String> scan(String cursor, ScanOptions options) {
        // The cursor here is a String, while sScan, zScan and hScan take a long cursor.
        return syncExecute(commandBuilder.scan(cursor, options));
    }

    @Override
    public String get(String key) {
        String val = null;
        // keyCanLocalCache is asked only when a manager exists, thanks to short-circuit
        // evaluation; a key it rejects skips the cache entirely.
        if (cacheManager != null && cacheManager.keyCanLocalCache(key)) {
            val = cacheManager.get(key, "get");
            // A null from the cache counts as a miss, so whatever the server returns, null
            // included, is then passed to put.
            if (val == null) {
                val = syncExecute(commandBuilder.get(key));
                // The value is stored after the server call, so the first read of a key always
                // pays one round trip and later reads do not, until the cache drops the entry.
                cacheManager.put(key, "get", val);
            }
        } else {
            val = syncExecute(commandBuilder.get(key));
        }
        return val;
    }

    @Override
    public String getSet(String key, String value) {
        // Replaces the value on the server without touching any locally cached "get" entry for the
        // key.
        return syncExecute(commandBuilder.getSet(key, value));
    }

    @Override
    public List<String> mGet(String... keys) {
        // All keys travel in one multi-key command; the local cache is not consulted here even
        // when get would use it for the same keys.
        return syncExecute(commandBuilder.mGet(keys));
    }

    @Override
    public List<String> mGetPartReturn(String... keys) throws MultiKeysReturnException {
        // Builds exactly the same mGet command as mGet; the two differ only in the checked
        // exception they declare.
        return syncExecute(commandBuilder.mGet(keys));
    }


    @Override
    public String scriptLoad(String script) {
        return syncExecute(commandBuilder.scriptLoad(script));
    }

    @Override
    public Object evalsha(String sha, List<String> keys, List<String> args, boolean readOnly, ScriptOutputType type) {
        // Both lists are turned into arrays sized to their contents, so neither may be null. The
        // builder receives sha, type, keys, readOnly and then args, an order that differs from
        // this method's parameters.
        return syncExecute(commandBuilder.evalsha(sha, type, keys.toArray(new String[keys.size()]), readOnly, args.toArray(new String[args.size()])));
    }


    @Override
    public void set(String key, String value) {
        // Writes go straight to the server; a value cached earlier by get for this key is left as
        // it was.
        syncExecute(commandBuilder.set(key, value));
    }

    @Override
    public Boolean set(String key, String value, boolean exist) {
        // The boolean exist is passed through unchanged to commandBuilder, and its result comes
        // back as a Boolean, unlike the void two-argument set.
        return syncExecute(commandBuilder.set(key, value, exist));
    }

    @Override
    public Boolean set(String key, String value, long timeout, TimeUnit unit, boolean exist) {
        // Combines the expiry pair with the exist flag in one command.
        return syncExecute(commandBuilder.set(key, value, timeout, unit, exist));
    }

    @Override
    public Boolean setNX(String key, String value) {
        return syncExecute(commandBuilder.setNX(key, value));
    }

    @Override
    public void setEx(String key, String value, long timeout, TimeUnit unit) {
        // Returns void, while syncSetEx below returns a Boolean for the same kind of write.
        syncExecute(commandBuilder.setEx(key, value, timeout, unit));
    }

    @Override
    public void pSetEx(String key, String value, long timeout, TimeUnit unit) {
        syncExecute(commandBuilder.pSetEx(key, value, timeout, unit));
    }

    @Override
    public void mSetString(Map<String, String> tuple) throws MultiKeysException {
        // One command carries every entry of the map; MultiKeysException is declared as on del
        // with several keys.
        syncExecute(commandBuilder.mSetString(tuple));
    }

    @Override
    public Long incr(String key) {
        return syncExecute(commandBuilder.incr(key));
    }

    @Override
    public Long incrBy(String key, long delta) {
        // Java picks this overload for a long delta, e.g. incrBy(k, 5); a double delta such as 5.0
        // selects the Double overload below.
        return syncExecute(commandBuilder.incrBy(key, delta));
    }

    @Override
    public Double incrBy(String key, double delta) {
        return syncExecute(commandBuilder.incrBy(key, delta));
    }

    @Override
    public Long decr(String key) {
        return syncExecute(commandBuilder.decr(key));
    }

    @Override
    public Long decrBy(String key, long delta) {
        // decrBy takes only a long delta; there is no floating overload for decrements.
        return syncExecute(commandBuilder.decrBy(key, delta));
    }

    @Override
    public Long append(String key, String value) {
        // Appends on the server; cached "get" or range entries for the key are not refreshed.
        return syncExecute(commandBuilder.append(key, value));
    }

    @Override
    public String getRange(String key, long begin, long end) {
        String val = null;
        if (cacheManager != null && cacheManager.keyCanLocalCache(key)) {
            // The sub-field joins the bounds with a colon, e.g. getRange(k, 0, 10) uses field
            // "0:10" and getRange(k, 2, 5) uses "2:5", so they never share an entry.
            String field = new StringBuilder().append(begin).append(":").append(end).toString();
            val = cacheManager.get(key, field);
            if (val == null) {
                // As in get, a cache miss, including a cached null, goes to the server and the
                // result is stored unconditionally.
                val = syncExecute(commandBuilder.getRange(key, begin, end));
                cacheManager.put(key, field, val);
            }
        } else {
            val = syncExecute(commandBuilder.getRange(key, begin, end));
        }
        return val;
    }

    @Override
    public Long setRange(String key, String value, long offset) {
        // Rewrites part of the value on the server; cached "get", range and "strLen" entries for
        // the key stay as they are.
        return syncExecute(commandBuilder.setRange(key, value, offset));
    }

    @Override
    public Boolean getBit(String key, long offset) {
        return syncExecute(commandBuilder.getBit(key, offset));
    }

    @Override
    public Boolean setBit(String key, long offset, boolean value) {
        // Both offset and bit value pass through unchanged; no cache entry is involved.
        return syncExecute(commandBuilder.setBit(key, offset, value));
    }

    @Override
    public Long bitCount(String key) {
        return syncExecute(commandBuilder.bitCount(key));
    }

    @Override
    public Long bitCount(String key, long begin, long end) {
        // The ranged overload is a distinct command from bitCount(key); begin and end are passed
        // as given.
        return syncExecute(commandBuilder.bitCount(key, begin, end));
    }

    @Override
    public Long strLen(String key) {
        Long len = null;
        if (cacheManager != null && cacheManager.keyCanLocalCache(key)) {
            String val = cacheManager.get(key, "strLen");
            if (val == null) {
                len = syncExecute(commandBuilder.strLen(key));
                // Only positive lengths are cached; a length of 0 is returned but not stored, so
                // each later call for that key asks the server again. The comparison unboxes len.
                if (len > 0) {
                    cacheManager.put(key, "strLen", String.valueOf(len));
                }
            } else {
                // Reverses the String.valueOf from the miss path: a stored "5" comes back as 5L
                // without a server call.
                len = Long.valueOf(val);
            }
        } else {
            len = syncExecute(commandBuilder.strLen(key));
        }
        return len;
    }

    @Override
    public Long rPush(String key, String... values) {
        // Several values go into one push command; lPush below takes its values the same way.
        return syncExecute(commandBuilder.rPush(key, values));
    }

    @Override
    public Long lPush(String key, String... values) {
        return syncExecute(commandBuilder.lPush(key, values));
    }

    @Override
    public Long rPushX(String key, String value) {
        // Takes a single value, unlike rPush, which accepts several.
        return syncExecute(commandBuilder.rPushX(key, value));
    }

    @Override
    public Long lPushX(String key, String value) {
        return syncExecute(commandBuilder.lPushX(key, value));
    }

    @Override
    public Long lLen(String key) {
        return syncExecute(commandBuilder.lLen(key));
    }

    @Override
    public List<String> lRange(String key, long begin, long end) {
        return syncExecute(commandBuilder.lRange(key, begin, end));
    }

    @Override
    public void lTrim(String key, long begin, long end) {
        // Returns void, whereas syncLTrim further down returns a Boolean.
        syncExecute(commandBuilder.lTrim(key, begin, end));
    }

    @Override
    public String lIndex(String key, long index) {
        return syncExecute(commandBuilder.lIndex(key, index));
    }

    @Override
    public Long lInsert(String key, Position where, String pivot, String value) {
        // Position selects which side of pivot the value goes; where, pivot and value are passed
        // in that order.
        return syncExecute(commandBuilder.lInsert(key, where, pivot, value));
    }

    @Override
    public void lSet(String key, long index, String value) {
        // Returns void; syncLSet below is the variant that returns a Boolean.
        syncExecute(commandBuilder.lSet(key, index, value));
    }

    @Override
    public Long lRem(String key, long count, String value) {
        // count is passed through unchanged, so its sign and meaning are left to the server
        // command.
        return syncExecute(commandBuilder.lRem(key, count, value));
    }

    @Override
    public String lPop(String key) {
        return syncExecute(commandBuilder.lPop(key));
    }

    @Override
    public String rPop(String key) {
        return syncExecute(commandBuilder.rPop(key));
    }

    @Override
    public Long sAdd(String key, String... values) {
        // Every given value travels in a single sAdd command.
        return syncExecute(commandBuilder.sAdd(key, values));
    }

    @Override
    public Long sRem(String key, String... values) {

        return syncExecute(commandBuilder.sRem(key, values));
    }

    @Override
    public String sPop(String key) {
        return syncExecute(commandBuilder.sPop(key));
    }

    @Override
    public Long sCard(String key) {
        return syncExecute(commandBuilder.sCard(key));
    }

    @Override
    public Boolean sIsMember(String key, String value) {
        return syncExecute(commandBuilder.sIsMember(key, value));
    }

    @Override
    public Set<String> sMembers(String key) {
        return syncExecute(commandBuilder.sMembers(key));
    }

    @Override
    public String sRandMember(String key) {
        return syncExecute(commandBuilder.sRandMember(key));
    }

    @Override
    public List<String> sRandMember(String key, long count) {
        // With a count this overload returns a List, while the single-argument form returns one
        // String.
        return syncExecute(commandBuilder.sRandMember(key, count));
    }

    @Override
    public ScanResult<String> sScan(String key, long cursor, ScanOptions options) {
        // The long cursor and ScanOptions are forwarded as given; a ScanResult of members comes
        // back.
        return syncExecute(commandBuilder.sScan(key, cursor, options));
    }

    @Override
    public Boolean zAdd(String key, double score, String value) {
        // The single-member form returns a Boolean, while the Set overload below returns a Long.
        return syncExecute(commandBuilder.zAdd(key, score, value));
    }

    @Override
    public Long zAdd(String key, Set<ZSetTuple<String>> scoresAndValues) {
        // Each ZSetTuple carries its own score, so many members can be added in one command.
        return syncExecute(commandBuilder.zAdd(key, scoresAndValues));
    }

    @Override
    public Long zRem(String key, String... values) {
        return syncExecute(commandBuilder.zRem(key, values));
    }

    @Override
    public Double zIncrBy(String key, double increment, String value) {
        return syncExecute(commandBuilder.zIncrBy(key, increment, value));
    }

    @Override
    public Long zRank(String key, String value) {
        return syncExecute(commandBuilder.zRank(key, value));
    }

    @Override
    public Long zRevRank(String key, String value) {
        return syncExecute(commandBuilder.zRevRank(key, value));
    }

    @Override
    public Set<String> zRange(String key, long begin, long end) {
        return syncExecute(commandBuilder.zRange(key, begin, end));
    }

    @Override
    public Set<ZSetTuple<String>> zRangeWithScores(String key, long begin, long end) {
        return syncExecute(commandBuilder.zRangeWithScores(key, begin, end));
    }

    @Override
    public Set<String> zRangeByScore(String key, double min, double max) {
        // Ascending ranges take min before max; the zRevRangeByScore methods further down take max
        // first.
        return syncExecute(commandBuilder.zRangeByScore(key, min, max));
    }

    @Override
    public Set<ZSetTuple<String>> zRangeByScoreWithScores(String key, double min, double max) {
        return syncExecute(commandBuilder.zRangeByScoreWithScores(key, min, max));
    }

    @Override
    public Set<String> zRangeByScore(String key, double min, double max, long offset, long count) {
        return syncExecute(commandBuilder.zRangeByScore(key, min, max, offset, count));
    }

    @Override
    public Set<ZSetTuple<String>> zRangeByScoreWithScores(String key, double min, double max, long offset, long count) {
        return syncExecute(commandBuilder.zRangeByScoreWithScores(key, min, max, offset, count));
    }

    @Override
    public Set<String> zRangeByLex(String key, String min, String max) {
        // min and max are strings here, passed unchanged as lexicographic bounds.
        return syncExecute(commandBuilder.zRangeByLex(key, min, max));
    }

    @Override
    public Set<String> zRangeByLex(String key, String min, String max, long offset, long count) {
        return syncExecute(commandBuilder.zRangeByLex(key, min, max, offset, count));
    }

    @Override
    public Set<String> zRevRange(String key, long begin, long end) {
        return syncExecute(commandBuilder.zRevRange(key, begin, end));
    }

    @Override
    public Set<ZSetTuple<String>> zRevRangeWithScores(String key, long begin, long end) {
        return syncExecute(commandBuilder.zRevRangeWithScores(key, begin, end));
    }

    @Override
    public Set<String> zRevRangeByScore(String key, double max, double min) {
        // Note the parameter order: max comes before min, matching the reverse range.
        return syncExecute(commandBuilder.zRevRangeByScore(key, max, min));
    }

    @Override
    public Set<ZSetTuple<String>> zRevRangeByScoreWithScores(String key, double max, double min) {
        return syncExecute(commandBuilder.zRevRangeByScoreWithScores(key, max, min));
    }

    @Override
    public Set<String> zRevRangeByScore(String key, double max, double min, long offset, long count) {
        // offset and count come after the score bounds, in the same order as the ascending
        // overload.
        return syncExecute(commandBuilder.zRevRangeByScore(key, max, min, offset, count));
    }

    @Override
    public Set<ZSetTuple<String>> zRevRangeByScoreWithScores(String key, double max, double min, long offset, long count) {
        return syncExecute(commandBuilder.zRevRangeByScoreWithScores(key, max, min, offset, count));
    }

    @Override
    public Long zCount(String key, double min, double max) {
        return syncExecute(commandBuilder.zCount(key, min, max));
    }

    @Override
    public Long zCard(String key) {
        return syncExecute(commandBuilder.zCard(key));
    }

    @Override
    public Double zScore(String key, String value) {
        return syncExecute(commandBuilder.zScore(key, value));
    }

    @Override
    public Long zRemRange(String key, long begin, long end) {
        // begin and end are rank bounds, while zRemRangeByScore below takes score bounds as
        // doubles.
        return syncExecute(commandBuilder.zRemRange(key, begin, end));
    }

    @Override
    public Long zRemRangeByScore(String key, double min, double max) {
        return syncExecute(commandBuilder.zRemRangeByScore(key, min, max));
    }

    @Override
    public Long zRemRangeByLex(String key, String min, String max) {
        return syncExecute(commandBuilder.zRemRangeByLex(key, min, max));
    }

    @Override
    public ScanResult<ZSetTuple<String>> zScan(String key, long cursor, ScanOptions options) {
        // Each scan entry is a ZSetTuple, so members come back with their scores.
        return syncExecute(commandBuilder.zScan(key, cursor, options));
    }

    @Override
    public Boolean hSet(String key, String field, String value) {
        // Writes the field on the server; an entry that hGet cached under this key and field keeps
        // its old value.
        return syncExecute(commandBuilder.hSet(key, field, value));
    }

    @Override
    public Boolean hSetNX(String key, String field, String value) {
        return syncExecute(commandBuilder.hSetNX(key, field, value));
    }

    @Override
    public String hGet(String key, String field) {
        String val = null;
        if (cacheManager != null && cacheManager.keyCanLocalCache(key)) {
            val = cacheManager.get(key, field);
            if (val == null) {
                val = syncExecute(commandBuilder.hGet(key, field));
                // The server result is stored even when it is null, as in get.
                cacheManager.put(key, field, val);
            }
        } else {
            val = syncExecute(commandBuilder.hGet(key, field));
        }
        return val;
    }

    @Override
    public List<String> hMGet(String key, String... fields) {
        List<String> list = null;
        if (cacheManager != null && cacheManager.keyCanLocalCache(key)) {
            // A fresh list is built so its order matches fields, e.g. fields (a, b) yield [value
            // of a, value of b] whatever mix came from cache or server.
            list = new ArrayList<String>();
            String val = null;
            for (String field: fields) {
                val = cacheManager.get(key, field);
                if (val == null) {
                    // Each missed field costs its own hGet call: with fields a, b and c and only b
                    // cached, two server calls are made, one for a and one for c.
                    val = syncExecute(commandBuilder.hGet(key, field));
                    cacheManager.put(key, field, val);
                }
                list.add(val);
            }
        } else {
            // The uncached path returns whatever list syncExecute yields for the HMGET command.
            list = syncExecute(commandBuilder.hMGet(key, fields));
        }
        return list;
    }

    @Override
    public void hMSet(String key, Map<String,String> hashes) {
        // Writes several fields at once; none of the per-field cache entries used by hGet are
        // changed.
        syncExecute(commandBuilder.hMSet(key, hashes));
    }

    @Override
    public Long hIncrBy(String key, String field, long delta) {
        return syncExecute(commandBuilder.hIncrBy(key, field, delta));
    }

    @Override
    public Double hIncrBy(String key, String field, double delta) {
        // Overload chosen by the delta's type, as with incrBy.
        return syncExecute(commandBuilder.hIncrBy(key, field, delta));
    }

    /**
     * When the key is eligible for local caching, a field found in the local cache exists without
     * any server call. A field that is not cached, like every field of a key that is not
     * cacheable, is asked of the server with HEXISTS.
     */
    @Override
    public Boolean hExists(String key, String field) {
        Boolean exist = false;
        // Only a non-null cached value answers true locally; hExists never calls put, so a server
        // answer is not stored.
        if (cacheManager != null && cacheManager.keyCanLocalCache(key) && cacheManager.get(key, field) != null) {
            exist = true;
        } else {
            exist = syncExecute(commandBuilder.hExists(key, field));
        }
        return exist;
    }

    @Override
    public Long hDel(String key, String... fields) {
        // Removes the fields on the server only; any cached values for them stay in the cache.
        return syncExecute(commandBuilder.hDel(key, fields));
    }

    @Override
    public Long hLen(String key) {
        return syncExecute(commandBuilder.hLen(key));
    }

    @Override
    public Set<String> hKeys(String key) {
        return syncExecute(commandBuilder.hKeys(key));
    }

    @Override
    public List<String> hVals(String key) {
        return syncExecute(commandBuilder.hVals(key));
    }

    @Override
    public Map<String, String> hGetAll(String key) {
        // Always asks the server for the whole hash; per-field cache entries are neither read nor
        // filled.
        return syncExecute(commandBuilder.hGetAll(key));
    }

    @Override
    public ScanResult<Map.Entry<String, String>> hScan(String key, long cursor, ScanOptions options) {
        // Each scan entry is a Map.Entry pairing a hash field with its value.
        return syncExecute(commandBuilder.hScan(key, cursor, options));
    }

    @Override
    public Long pfAdd(String key, String... values) {
        // All values go into one command; pfCount below reads the same key.
        return syncExecute(commandBuilder.pfAdd(key, values));
    }

    @Override
    public Long pfCount(String key) {
        return syncExecute(commandBuilder.pfCount(key));
    }

    @Override
    public Boolean syncSet(String key, String value, int syncNum, long syncTimeout) {
        // The sync-prefixed methods mirror the plain ones but also pass syncNum and syncTimeout
        // unchanged to commandBuilder; none of them touch the local cache.
        return syncExecute(commandBuilder.syncSet(key, value, syncNum, syncTimeout));
    }

    @Override
    public Long syncSetRange(String key, String value, long offset, int syncNum, long syncTimeout) {
        return syncExecute(commandBuilder.syncSetRange(key, value, offset, syncNum, syncTimeout));
    }

    @Override
    public Long syncDel(String key, int syncNum, long syncTimeout) {
        return syncExecute(commandBuilder.syncDel(key, syncNum, syncTimeout));
    }

    @Override
    public Boolean syncExpire(String key, long timeout, TimeUnit unit, int syncNum, long syncTimeout) {
        return syncExecute(commandBuilder.syncExpire(key, timeout, unit, syncNum, syncTimeout));
    }

    @Override
    public Boolean syncPExpire(String key, long timeout, TimeUnit unit, int syncNum, long syncTimeout) {
        return syncExecute(commandBuilder.syncPExpire(key, timeout, unit, syncNum, syncTimeout));
    }

    @Override
    public Boolean syncExpireAt(String key, Date date, int syncNum, long syncTimeout) {
        return syncExecute(commandBuilder.syncExpireAt(key, date, syncNum, syncTimeout));
    }

    @Override
    public Boolean syncPExpireAt(String key, Date date, int syncNum, long syncTimeout) {
        return syncExecute(commandBuilder.syncPExpireAt(key, date, syncNum, syncTimeout));
    }

    @Override
    public String syncGetSet(String key, String value, int syncNum, long syncTimeout) {
        return syncExecute(commandBuilder.syncGetSet(key, value, syncNum, syncTimeout));
    }

    @Override
    public Boolean syncSetNX(String key, String value, int syncNum, long syncTimeout) {
        return syncExecute(commandBuilder.syncSetNX(key, value, syncNum, syncTimeout));
    }

    @Override
    public Boolean syncSetEx(String key, String value, long timeout, TimeUnit unit, int syncNum, long syncTimeout) {
        // Unlike setEx, this variant returns the Boolean that syncExecute yields.
        return syncExecute(commandBuilder.syncSetEx(key, value, timeout, unit, syncNum, syncTimeout));
    }

    @Override
    public Boolean syncPSetEx(String key, String value, long timeout, TimeUnit unit, int syncNum, long syncTimeout) {
        return syncExecute(commandBuilder.syncPSetEx(key, value, timeout, unit, syncNum, syncTimeout));
    }

    @Override
    public Long syncDecr(String key, int syncNum, long syncTimeout) {
        return syncExecute(commandBuilder.syncDecr(key, syncNum, syncTimeout));
    }

    @Override
    public Long syncDecrBy(String key, long delta, int syncNum, long syncTimeout) {
        return syncExecute(commandBuilder.syncDecrBy(key, delta, syncNum, syncTimeout));
    }

    @Override
    public Long syncIncr(String key, int syncNum, long syncTimeout) {
        return syncExecute(commandBuilder.syncIncr(key, syncNum, syncTimeout));
    }

    @Override
    public Long syncIncrBy(String key, long delta, int syncNum, long syncTimeout) {
        return syncExecute(commandBuilder.syncIncrBy(key, delta, syncNum, syncTimeout));
    }

    @Override
    public Double syncIncrBy(String key, double delta, int syncNum, long syncTimeout) {
        // Overload chosen by the delta's type, as with incrBy.
        return syncExecute(commandBuilder.syncIncrBy(key, delta, syncNum, syncTimeout));
    }

    @Override
    public Long syncAppend(String key, String value, int syncNum, long syncTimeout) {
        return syncExecute(commandBuilder.syncAppend(key, value, syncNum, syncTimeout));
    }

    @Override
    public Boolean syncHSet(String key, String field, String value, int syncNum, long syncTimeout) {
        return syncExecute(commandBuilder.syncHSet(key, field, value, syncNum, syncTimeout));
    }

    @Override
    public Boolean syncHSetNX(String key, String field, String value, int syncNum, long syncTimeout) {
        return syncExecute(commandBuilder.syncHSetNX(key, field, value, syncNum, syncTimeout));
    }

    @Override
    public Boolean syncHMSet(String key, Map<String, String> hashes, int syncNum, long syncTimeout) {
        // Returns a Boolean, whereas hMSet returns nothing.
        return syncExecute(commandBuilder.syncHMSet(key, hashes, syncNum, syncTimeout));
    }

    @Override
    public Long syncHIncrBy(String key, String field, long delta, int syncNum, long syncTimeout) {
        return syncExecute(commandBuilder.syncHIncrBy(key, field, delta, syncNum, syncTimeout));
    }

    @Override
    public Double syncHIncrBy(String key, String field, double delta, int syncNum, long syncTimeout) {
        return syncExecute(commandBuilder.syncHIncrBy(key, field, delta, syncNum, syncTimeout));
    }

    @Override
    public Long syncHDel(String key, int syncNum, long syncTimeout, String... fields) {
        // Because fields is varargs it must come last, so syncNum and syncTimeout sit before it
        // here, unlike in most other sync methods.
        return syncExecute(commandBuilder.syncHDel(key, syncNum, syncTimeout, fields));
    }

    @Override
    public Long syncRPush(String key, int syncNum, long syncTimeout, String... values) {
        // Same ordering as syncHDel: values trail syncNum and syncTimeout because they are
        // varargs.
        return syncExecute(commandBuilder.syncRPush(key, syncNum, syncTimeout, values));
    }

    @Override
    public Long syncRPushX(String key, String value, int syncNum, long syncTimeout) {
        return syncExecute(commandBuilder.syncRPushX(key, value, syncNum, syncTimeout));
    }

    @Override
    public Long syncLPush(String key, int syncNum, long syncTimeout, String... values) {
        return syncExecute(commandBuilder.syncLPush(key, syncNum, syncTimeout, values));
    }

    @Override
    public Long syncLPushX(String key, String value, int syncNum, long syncTimeout) {
        return syncExecute(commandBuilder.syncLPushX(key, value, syncNum, syncTimeout));
    }

    @Override
    public Long syncLInsert(String key, Position where, String pivot, String value, int syncNum, long syncTimeout) {
        return syncExecute(commandBuilder.syncLInsert(key, where, pivot, value, syncNum, syncTimeout));
    }

    @Override
    public Boolean syncLTrim(String key, long begin, long end, int syncNum, long syncTimeout) {
        // Returns a Boolean, while lTrim returns void.
        return syncExecute(commandBuilder.syncLTrim(key, begin, end, syncNum, syncTimeout));
    }

    @Override
    public Boolean syncLSet(String key, long index, String value, int syncNum, long syncTimeout) {
        return syncExecute(commandBuilder.syncLSet(key, index, value, syncNum, syncTimeout));
    }

    @Override
    public Long syncLRem(String key, long count, String value, int syncNum, long syncTimeout) {
        return syncExecute(commandBuilder.syncLRem(key, count, value, syncNum, syncTimeout));
    }

    @Override
    public String syncLPop(String key, int syncNum, long syncTimeout) {
        return syncExecute(commandBuilder.syncLPop(key, syncNum, syncTimeout));
    }

    @Override
    public String syncRPop(String key, int syncNum, long syncTimeout) {
        return syncExecute(commandBuilder.syncRPop(key, syncNum, syncTimeout));
    }

    @Override
    public Long syncSAdd(String key, int syncNum, long syncTimeout, String... values) {
        // Varargs values again follow the sync parameters.
        return syncExecute(commandBuilder.syncSAdd(key, syncNum, syncTimeout, values));
    }

    @Override
    public Long syncSRem(String key, int syncNum, long syncTimeout, String... values) {
        return syncExecute(commandBuilder.syncSRem(key, syncNum, syncTimeout, values));
    }

    @Override
    public String syncSPop(String key, int syncNum, long syncTimeout) {
        return syncExecute(commandBuilder.syncSPop(key, syncNum, syncTimeout));
    }

    @Override
    public Boolean syncZAdd(String key, double score, String value, int syncNum, long syncTimeout) {
        return syncExecute(commandBuilder.syncZAdd(key, score, value, syncNum, syncTimeout));
    }

    @Override
    public Long syncZRem(String key, int syncNum, long syncTimeout, String... values) {
        return syncExecute(commandBuilder.syncZRem(key, syncNum, syncTimeout, values));
    }

    @Override
    public Double syncZIncrBy(String key, double increment, String value, int syncNum, long syncTimeout) {
        // Same argument order as zIncrBy, with the two sync parameters appended.
        return syncExecute(commandBuilder.syncZIncrBy(key, increment, value, syncNum, syncTimeout));
    }

    @Override
    public Long syncZRemRange(String key, long begin, long end, int syncNum, long syncTimeout) {
        return syncExecute(commandBuilder.syncZRemRange(key, begin, end, syncNum, syncTimeout));
    }

    @Override
    public Long syncZRemRangeByScore(String key, double min, double max, int syncNum, long syncTimeout) {
        // min and max are score bounds passed unchanged, as in zRemRangeByScore.
        return syncExecute(commandBuilder.syncZRemRangeByScore(key, min, max, syncNum, syncTimeout));
    }

    @Override
    public Long objectIdletime(String key) {
        // Passed through like the key commands at the top of the class.
        return syncExecute(commandBuilder.objectIdletime(key));
    }

    @Override
    public Boolean sMove(String source, String destination, String value) {
        // Touches two keys, source and destination, in one command.
        return syncExecute(commandBuilder.sMove(source, destination, value));
    }

    @Override
    public Set<String> sInter(String... keys) {
        // All keys go into one command; no splitting across keys is done here.
        return syncExecute(commandBuilder.sInter(keys));
    }

    @Override
    public Long sInterStore(String destination, String... keys) {
        // destination comes first, followed by the source keys as varargs.
        return syncExecute(commandBuilder.sInterStore(destination, keys));
    }

    @Override
    public Set<String> sUnion(String... keys) {
        return syncExecute(commandBuilder.sUnion(keys));
    }

    @Override
    public Long sUnionStore(String destination, String... keys) {
        // Same layout as sInterStore: destination first, then the keys to combine.
        return syncExecute(commandBuilder.sUnionStore(destination, keys));
    }



    @Override
    public String restore(String key, byte[] serializedValue, long timeToLive, TimeUnit unit) {
        // timeToLive and its unit are collapsed into one long by TimeoutUtils.toMillis before the
        // command is built.
        long ttl = TimeoutUtils.toMillis(timeToLive, unit);
        // The builder receives key, ttl, then the serialized payload, an order that differs from
        // this method's parameters.
        return syncExecute(commandBuilder.restore(key, ttl, serializedValue));
    }

    @Override
    public String rPopLPush(String source, String destination) {
        // Works on two keys, source and destination, in a single command.
        return syncExecute(commandBuilder.rPopLPush(source, destination));
    }


    @Override
    public Set<String> sDiff(String... keys) {
        // All keys go into one command, as with sInter and sUnion.
        return syncExecute(commandBuilder.sDiff(keys));
    }

    @Override
    public Long sDiffStore(String destKey, String... keys) {
        // destKey comes first, followed by the keys whose difference is stored.
        return syncExecute(commandBuilder.sDiffStore(destKey, keys));
    }

}
