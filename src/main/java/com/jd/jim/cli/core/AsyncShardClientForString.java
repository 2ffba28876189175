/*
 * Binds one shard's asynchronous command set to String keys and String values. Each command method
 * hands its arguments to the inherited commandBuilder and returns the JimFuture that the inherited
 * asyncExecute produces for the built command. The one exception is the begin-indexed innerMGet,
 * which goes through executeReadOneway instead. Conversion between Strings and bytes lives in the
 * codec from getJimCodec: keys pass through SafeEncoder and values through the context's string
 * serializer, so key bytes and value bytes follow separate rules. restore is the only method that
 * transforms an argument before building its command.
 */
package com.jd.jim.cli.core;

import com.jd.jim.cli.JimFuture;
import com.jd.jim.cli.command.AsyncCommandsForString;
import com.jd.jim.cli.protocol.DataType;
import com.jd.jim.cli.protocol.Position;
import com.jd.jim.cli.protocol.ScanOptions;
import com.jd.jim.cli.protocol.ScanResult;
import com.jd.jim.cli.protocol.SortParameters;
import com.jd.jim.cli.protocol.ZSetTuple;
import com.jd.jim.cli.serializer.JimCodec;
import com.jd.jim.cli.topology.Shard;
import com.jd.jim.cli.util.SafeEncoder;
import com.jd.jim.cli.util.TimeoutUtils;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Both generic arguments of BaseShardClient are String, so the codec returned by getJimCodec must
 * encode and decode Strings for keys and values alike.
 */
public class AsyncShardClientForString extends BaseShardClient<String, String> implements AsyncCommandsForString {
    /**
     * Forwards every argument unchanged to BaseShardClient and stores nothing itself. autoFlush is
     * a boxed Boolean, so a caller may pass null, and how null is treated is left to the base
     * class; the primitive isTransaction cannot be null.
     */
    public AsyncShardClientForString(Shard shard, JimContext context, ConnectionSupplier connectionSupplier,
                                      Boolean autoFlush, boolean isTransaction, ConnectionPoolManager connectionPoolManager) {
        super(shard, context, connectionSupplier, autoFlush, isTransaction, connectionPoolManager);
    }

    /**
     * Builds a new anonymous codec over the inherited context each time it is called. Keys and
     * values take separate paths: encodeKey and decodeKey use SafeEncoder, while encodeValue and
     * decodeValue use the context's string serializer. That serializer is fetched through
     * getStringSerializer() on every encode or decode call rather than captured when the codec is
     * created.
     */
    @Override
    protected JimCodec<String, String> getJimCodec() {
        return new JimCodec<String, String>(context) {
            @Override
            public String decodeKey(ByteBuffer bytes) {
                // Copies the buffer into a byte array with getBytes and turns it into text with
                // SafeEncoder, the same helper encodeKey uses. Key decoding therefore does not
                // depend on whichever string serializer the context holds.
                return SafeEncoder.encode(getBytes(bytes));
            }

            @Override
            public String decodeValue(ByteBuffer bytes) {
                // Copies the buffer contents out before deserializing, because the serializer
                // works on a byte array rather than a ByteBuffer.
                // The cast assumes the configured string serializer yields a String; a serializer
                // that returns some other type fails here with a ClassCastException.
                return (String) jimContext.getStringSerializer().deserialize(getBytes(bytes));
            }

            @Override
            public byte[] encodeKey(String key) {
                // Keys skip the string serializer entirely, so swapping the serializer changes how
                // values are written but leaves the bytes of every key the same.
                return SafeEncoder.encode(key);
            }

            @Override
            public byte[] encodeValue(String value) {
                // Whatever bytes the configured serializer produces become the stored value.
                // decodeValue reads them back with the same serializer and casts the result to
                // String, so a serializer must round-trip its own output.
                return jimContext.getStringSerializer().serialize(value);
            }

        };
    }

    public JimFuture<List<String>> innerMGet(String... keys) {
        return asyncExecute(commandBuilder.mGet(keys));
    }

    /**
     * Builds the same mGet command as the overload above but sends it through executeReadOneway,
     * passing false and begin unchanged. The meaning of both arguments is decided by that
     * base-class method.
     */
    public JimFuture<List<String>> innerMGet(int begin, String... keys) {
        return executeReadOneway(commandBuilder.mGet(keys), false, begin);
    }

    @Override
    public JimFuture<Boolean> exists(String key) {
        return asyncExecute(commandBuilder.exists(key));
    }

    @Override
    public JimFuture<Long> del(String key) {
        return asyncExecute(commandBuilder.del(key));
    }

    @Override
    public JimFuture<DataType> type(String key) {
        return asyncExecute(commandBuilder.type(key));
    }

    /**
     * The parameter is named seconds but is paired with a TimeUnit, and both are forwarded
     * unconverted. For example, expire(k, 500, TimeUnit.MILLISECONDS) hands 500 and MILLISECONDS
     * to the builder, and any conversion happens there. pExpire below forwards its pair the same
     * way.
     */
    @Override
    public JimFuture<Boolean> expire(String key, long seconds, TimeUnit unit) {
        return asyncExecute(commandBuilder.expire(key, seconds, unit));
    }

    @Override
    public JimFuture<Boolean> pExpire(String key, long milliseconds, TimeUnit unit) {
        return asyncExecute(commandBuilder.pExpire(key, milliseconds, unit));
    }

    /**
     * Takes an absolute Date instead of a duration. The Date object itself goes to the builder, as
     * it does for pExpireAt, with no conversion to seconds or milliseconds in this class.
     */
    @Override
    public JimFuture<Boolean> expireAt(String key, Date timestamp) {
        return asyncExecute(commandBuilder.expireAt(key, timestamp));
    }

    @Override
    public JimFuture<Boolean> pExpireAt(String key, Date timestamp) {
        return asyncExecute(commandBuilder.pExpireAt(key, timestamp));
    }

    @Override
    public JimFuture<Boolean> persist(String key) {
        return asyncExecute(commandBuilder.persist(key));
    }

    @Override
    public JimFuture<Long> ttl(String key) {
        return asyncExecute(commandBuilder.ttl(key));
    }

    @Override
    public JimFuture<Long> pTtl(String key) {
        return asyncExecute(commandBuilder.pTtl(key));
    }

    @Override
    public JimFuture<List<String>> sort(String key) {
        return asyncExecute(commandBuilder.sort(key));
    }

    @Override
    public JimFuture<List<String>> sort(String key, SortParameters params) {
        return asyncExecute(commandBuilder.sort(key, params));
    }

    /**
     * Returns raw bytes rather than a decoded String, since the result type is byte[]. restore
     * further down takes a byte[] named dump in the same raw form.
     */
    @Override
    public JimFuture<byte[]> dump(String key) {
        return asyncExecute(commandBuilder.dump(key));
    }

    @Override
    public JimFuture<String> get(String key) {
        return asyncExecute(commandBuilder.get(key));
    }

    @Override
    public JimFuture<String> getSet(String key, String value) {
        return asyncExecute(commandBuilder.getSet(key, value));
    }

    /**
     * The two-argument set yields JimFuture<String>, while the overloads that take an exist flag
     * or a timeout yield JimFuture<Boolean>. Which result type a caller gets is fixed at compile
     * time by the argument list, not by the reply.
     */
    @Override
    public JimFuture<String> set(final String key, final String value) {
        return asyncExecute(commandBuilder.set(key, value));
    }

    @Override
    public JimFuture<Boolean> set(String key, String value, boolean exist) {
        return asyncExecute(commandBuilder.set(key, value, exist));
    }

    /**
     * timeout, unit and exist all go into one builder call, so the expiry and the condition travel
     * in a single command rather than being issued as two calls.
     */
    @Override
    public JimFuture<Boolean> set(String key, String value, long timeout, TimeUnit unit, boolean exist) {
        return asyncExecute(commandBuilder.set(key, value, timeout, unit, exist));
    }

    /**
     * Has its own builder entry, separate from set(key, value, exist); both forms yield Boolean.
     */
    @Override
    public JimFuture<Boolean> setNX(String key, String value) {
        return asyncExecute(commandBuilder.setNX(key, value));
    }

    /**
     * setEx and pSetEx yield String, while syncSetEx and syncPSetEx yield Boolean, so code moving
     * between the plain and sync variants must change its result type too.
     */
    @Override
    public JimFuture<String> setEx(String key, String value, long timeout, TimeUnit unit) {
        return asyncExecute(commandBuilder.setEx(key, value, timeout, unit));
    }

    @Override
    public JimFuture<String> pSetEx(String key, String value, long timeout, TimeUnit unit) {
        return asyncExecute(commandBuilder.pSetEx(key, value, timeout, unit));
    }

    @Override
    public JimFuture<Long> incr(String key) {
        return asyncExecute(commandBuilder.incr(key));
    }

    @Override
    public JimFuture<Long> incrBy(String key, long increment) {
        return asyncExecute(commandBuilder.incrBy(key, increment));
    }

    /**
     * The overload is chosen at compile time from the increment's static type. incrBy(k, 1) binds
     * to the long version and yields Long. incrBy(k, 1.0), or incrBy(k, 1.5f) where the float
     * widens to double, binds here and yields Double.
     */
    @Override
    public JimFuture<Double> incrBy(String key, double increment) {
        return asyncExecute(commandBuilder.incrBy(key, increment));
    }

    @Override
    public JimFuture<Long> decr(String key) {
        return asyncExecute(commandBuilder.decr(key));
    }

    /**
     * The amount parameter is named increment here too and is forwarded as given. decrBy(k, -3)
     * passes -3 to the builder, with no sign handling in this class.
     */
    @Override
    public JimFuture<Long> decrBy(String key, long increment) {
        return asyncExecute(commandBuilder.decrBy(key, increment));
    }

    @Override
    public JimFuture<Long> append(String key, String value) {
        return asyncExecute(commandBuilder.append(key, value));
    }

    /**
     * start and end pass through unchanged, with no range or ordering checks here. Negative
     * offsets, or an end before start, reach the builder exactly as given; lRange, lTrim, zRange
     * and the other index-range methods behave the same way.
     */
    @Override
    public JimFuture<String> getRange(String key, long start, long end) {
        return asyncExecute(commandBuilder.getRange(key, start, end));
    }

    @Override
    public JimFuture<Long> setRange(String key, String value, long offset) {
        return asyncExecute(commandBuilder.setRange(key, value, offset));
    }

    @Override
    public JimFuture<Boolean> getBit(String key, long offset) {
        return asyncExecute(commandBuilder.getBit(key, offset));
    }

    /**
     * The bit travels as a Java boolean. The JimFuture<Boolean> result is produced by the built
     * command, not echoed from the argument here.
     */
    @Override
    public JimFuture<Boolean> setBit(String key, long offset, boolean value) {
        return asyncExecute(commandBuilder.setBit(key, offset, value));
    }

    @Override
    public JimFuture<Long> bitCount(String key) {
        return asyncExecute(commandBuilder.bitCount(key));
    }

    @Override
    public JimFuture<Long> bitCount(String key, long start, long end) {
        return asyncExecute(commandBuilder.bitCount(key, start, end));
    }

    @Override
    public JimFuture<Long> strLen(String key) {
        return asyncExecute(commandBuilder.strLen(key));
    }

    /**
     * values is varargs and is forwarded as the array Java builds. rPush(k) with no values passes
     * an empty array, and rPush(k, arr) passes the caller's array reference. lPush, sAdd, sRem,
     * zRem, hDel and pfAdd forward their varargs the same way.
     */
    @Override
    public JimFuture<Long> rPush(String key, String... values) {
        return asyncExecute(commandBuilder.rPush(key, values));
    }

    @Override
    public JimFuture<Long> lPush(String key, String... values) {
        return asyncExecute(commandBuilder.lPush(key, values));
    }

    /**
     * Takes a single value rather than varargs, as lPushX does, so pushing several elements this
     * way takes several calls.
     */
    @Override
    public JimFuture<Long> rPushX(String key, String value) {
        return asyncExecute(commandBuilder.rPushX(key, value));
    }

    @Override
    public JimFuture<Long> lPushX(String key, String value) {
        return asyncExecute(commandBuilder.lPushX(key, value));
    }

    @Override
    public JimFuture<Long> lLen(String key) {
        return asyncExecute(commandBuilder.lLen(key));
    }

    @Override
    public JimFuture<List<String>> lRange(String key, long start, long end) {
        return asyncExecute(commandBuilder.lRange(key, start, end));
    }

    /**
     * Yields JimFuture<String>, whereas syncLTrim yields Boolean for the same trim; lSet and
     * syncLSet differ the same way.
     */
    @Override
    public JimFuture<String> lTrim(String key, long start, long end) {
        return asyncExecute(commandBuilder.lTrim(key, start, end));
    }

    @Override
    public JimFuture<String> lIndex(String key, long index) {
        return asyncExecute(commandBuilder.lIndex(key, index));
    }

    /**
     * where is a Position chosen by the caller, and pivot and value are forwarded unchanged
     * alongside it.
     */
    @Override
    public JimFuture<Long> lInsert(String key, Position where, String pivot, String value) {
        return asyncExecute(commandBuilder.lInsert(key, where, pivot, value));
    }

    @Override
    public JimFuture<String> lSet(String key, long index, String value) {
        return asyncExecute(commandBuilder.lSet(key, index, value));
    }

    /**
     * count goes to the builder as given, including zero or negative values; this class attaches
     * no meaning to its sign.
     */
    @Override
    public JimFuture<Long> lRem(String key, long count, String value) {
        return asyncExecute(commandBuilder.lRem(key, count, value));
    }

    @Override
    public JimFuture<String> lPop(String key) {
        return asyncExecute(commandBuilder.lPop(key));
    }

    @Override
    public JimFuture<String> rPop(String key) {
        return asyncExecute(commandBuilder.rPop(key));
    }

    @Override
    public JimFuture<Long> sAdd(String key, String... values) {
        return asyncExecute(commandBuilder.sAdd(key, values));
    }

    @Override
    public JimFuture<Long> sRem(String key, String... members) {
        return asyncExecute(commandBuilder.sRem(key, members));
    }

    @Override
    public JimFuture<String> sPop(String key) {
        return asyncExecute(commandBuilder.sPop(key));
    }

    @Override
    public JimFuture<Long> sCard(String key) {
        return asyncExecute(commandBuilder.sCard(key));
    }

    @Override
    public JimFuture<Boolean> sIsMember(String key, String member) {
        return asyncExecute(commandBuilder.sIsMember(key, member));
    }

    @Override
    public JimFuture<Set<String>> sMembers(String key) {
        return asyncExecute(commandBuilder.sMembers(key));
    }

    @Override
    public JimFuture<String> sRandMember(String key) {
        return asyncExecute(commandBuilder.sRandMember(key));
    }

    /**
     * Adding count changes the result from one String to a list. sRandMember(k) yields
     * JimFuture<String>, while sRandMember(k, 3) yields JimFuture<List<String>>.
     */
    @Override
    public JimFuture<List<String>> sRandMember(String key, long count) {
        return asyncExecute(commandBuilder.sRandMember(key, count));
    }

    /**
     * cursor and options are forwarded as given, and each call issues one scan step. A caller who
     * wants the whole set repeats the call itself, since nothing here loops; zScan and hScan work
     * the same way.
     */
    @Override
    public JimFuture<ScanResult<String>> sScan(String key, long cursor, ScanOptions options) {
        return asyncExecute(commandBuilder.sScan(key, cursor, options));
    }

    @Override
    public JimFuture<Boolean> zAdd(String key, double score, String value) {
        return asyncExecute(commandBuilder.zAdd(key, score, value));
    }

    /**
     * The single-member zAdd yields Boolean, while this set-of-tuples form yields Long. The whole
     * Set goes into one command.
     */
    @Override
    public JimFuture<Long> zAdd(String key, Set<ZSetTuple<String>> scoreOfMembers) {
        return asyncExecute(commandBuilder.zAdd(key, scoreOfMembers));
    }

    @Override
    public JimFuture<Long> zRem(String key, String... values) {
        return asyncExecute(commandBuilder.zRem(key, values));
    }

    @Override
    public JimFuture<Double> zIncrBy(String key, double score, String value) {
        return asyncExecute(commandBuilder.zIncrBy(key, score, value));
    }

    @Override
    public JimFuture<Long> zRank(String key, String value) {
        return asyncExecute(commandBuilder.zRank(key, value));
    }

    @Override
    public JimFuture<Long> zRevRank(String key, String value) {
        return asyncExecute(commandBuilder.zRevRank(key, value));
    }

    @Override
    public JimFuture<Set<String>> zRange(String key, long start, long end) {
        return asyncExecute(commandBuilder.zRange(key, start, end));
    }

    @Override
    public JimFuture<Set<ZSetTuple<String>>> zRangeWithScores(String key, long start, long end) {
        return asyncExecute(commandBuilder.zRangeWithScores(key, start, end));
    }

    /**
     * min comes before max here and in zCount, zRangeByLex and zRemRangeByScore, while the
     * zRevRangeByScore family takes max first. The arguments are forwarded by position, so passing
     * them in the wrong order is not caught in this class.
     */
    @Override
    public JimFuture<Set<String>> zRangeByScore(String key, double min, double max) {
        return asyncExecute(commandBuilder.zRangeByScore(key, min, max));
    }

    @Override
    public JimFuture<Set<ZSetTuple<String>>> zRangeByScoreWithScores(String key, double min, double max) {
        return asyncExecute(commandBuilder.zRangeByScoreWithScores(key, min, max));
    }

    /**
     * offset and count are added to the same min-max query and forwarded unchanged, with no check
     * that either is non-negative.
     */
    @Override
    public JimFuture<Set<String>> zRangeByScore(String key, double min, double max, long offset, long count) {
        return asyncExecute(commandBuilder.zRangeByScore(key, min, max, offset, count));
    }

    @Override
    public JimFuture<Set<ZSetTuple<String>>> zRangeByScoreWithScores(String key, double min, double max, long offset, long count) {
        return asyncExecute(commandBuilder.zRangeByScoreWithScores(key, min, max, offset, count));
    }

    /**
     * The bounds are Strings, not scores, and are handed to the builder untouched; zRemRangeByLex
     * takes its bounds the same way.
     */
    @Override
    public JimFuture<Set<String>> zRangeByLex(String key, String min, String max) {
        return asyncExecute(commandBuilder.zRangeByLex(key, min, max));
    }

    @Override
    public JimFuture<Set<String>> zRangeByLex(String key, String min, String max, long offset, long count) {
        return asyncExecute(commandBuilder.zRangeByLex(key, min, max, offset, count));
    }

    @Override
    public JimFuture<Set<String>> zRevRange(String key, long start, long end) {
        return asyncExecute(commandBuilder.zRevRange(key, start, end));
    }

    @Override
    public JimFuture<Set<ZSetTuple<String>>> zRevRangeWithScores(String key, long start, long end) {
        return asyncExecute(commandBuilder.zRevRangeWithScores(key, start, end));
    }

    /**
     * Declared with max before min and forwarded in that same order. Swapping them to match
     * zRangeByScore would silently send the bounds reversed.
     */
    @Override
    public JimFuture<Set<String>> zRevRangeByScore(String key, double max, double min) {
        return asyncExecute(commandBuilder.zRevRangeByScore(key, max, min));
    }

    @Override
    public JimFuture<Set<ZSetTuple<String>>> zRevRangeByScoreWithScores(String key, double max, double min) {
        return asyncExecute(commandBuilder.zRevRangeByScoreWithScores(key, max, min));
    }

    @Override
    public JimFuture<Set<String>> zRevRangeByScore(String key, double max, double min, long offset, long count) {
        return asyncExecute(commandBuilder.zRevRangeByScore(key, max, min, offset, count));
    }

    @Override
    public JimFuture<Set<ZSetTuple<String>>> zRevRangeByScoreWithScores(String key, double max, double min, long offset, long count) {
        return asyncExecute(commandBuilder.zRevRangeByScoreWithScores(key, max, min, offset, count));
    }

    @Override
    public JimFuture<Long> zCount(String key, double min, double max) {
        return asyncExecute(commandBuilder.zCount(key, min, max));
    }

    @Override
    public JimFuture<Long> zCard(String key) {
        return asyncExecute(commandBuilder.zCard(key));
    }

    @Override
    public JimFuture<Double> zScore(String key, String value) {
        return asyncExecute(commandBuilder.zScore(key, value));
    }

    /**
     * start and end are rank positions given as long values, unlike zRemRangeByScore below, which
     * takes double scores; both are forwarded unchanged.
     */
    @Override
    public JimFuture<Long> zRemRange(String key, long start, long end) {
        return asyncExecute(commandBuilder.zRemRange(key, start, end));
    }

    @Override
    public JimFuture<Long> zRemRangeByScore(String key, double min, double max) {
        return asyncExecute(commandBuilder.zRemRangeByScore(key, min, max));
    }

    @Override
    public JimFuture<Long> zRemRangeByLex(String key, String min, String max) {
        return asyncExecute(commandBuilder.zRemRangeByLex(key, min, max));
    }

    @Override
    public JimFuture<ScanResult<ZSetTuple<String>>> zScan(String key, long cursor, ScanOptions options) {
        return asyncExecute(commandBuilder.zScan(key, cursor, options));
    }

    @Override
    public JimFuture<Boolean> hSet(String key, String field, String value) {
        return asyncExecute(commandBuilder.hSet(key, field, value));
    }

    @Override
    public JimFuture<Boolean> hSetNX(String key, String field, String value) {
        return asyncExecute(commandBuilder.hSetNX(key, field, value));
    }

    @Override
    public JimFuture<String> hGet(String key, String field) {
        return asyncExecute(commandBuilder.hGet(key, field));
    }

    @Override
    public JimFuture<List<String>> hMGet(String key, String... fields) {
        return asyncExecute(commandBuilder.hMGet(key, fields));
    }

    /**
     * The whole map goes into one hMSet command. This call yields String, while syncHMSet yields
     * Boolean for the same map.
     */
    @Override
    public JimFuture<String> hMSet(String key, Map<String, String> map) {
        return asyncExecute(commandBuilder.hMSet(key, map));
    }

    @Override
    public JimFuture<Long> hIncrBy(String key, String field, long increment) {
        return asyncExecute(commandBuilder.hIncrBy(key, field, increment));
    }

    /**
     * As with incrBy, the increment's static type picks the overload. hIncrBy(k, f, 2) yields Long
     * through the long version, and hIncrBy(k, f, 2.5) yields Double through this one.
     */
    @Override
    public JimFuture<Double> hIncrBy(String key, String field, double increment) {
        return asyncExecute(commandBuilder.hIncrBy(key, field, increment));
    }

    @Override
    public JimFuture<Boolean> hExists(String key, String field) {
        return asyncExecute(commandBuilder.hExists(key, field));
    }

    @Override
    public JimFuture<Long> hDel(String key, String... fields) {
        return asyncExecute(commandBuilder.hDel(key, fields));
    }

    @Override
    public JimFuture<Long> hLen(String key) {
        return asyncExecute(commandBuilder.hLen(key));
    }

    @Override
    public JimFuture<Set<String>> hKeys(String key) {
        return asyncExecute(commandBuilder.hKeys(key));
    }

    @Override
    public JimFuture<List<String>> hVals(String key) {
        return asyncExecute(commandBuilder.hVals(key));
    }

    @Override
    public JimFuture<Map<String, String>> hGetAll(String key) {
        return asyncExecute(commandBuilder.hGetAll(key));
    }

    /**
     * Yields entries rather than a Map, and like sScan it performs one step per call.
     */
    @Override
    public JimFuture<ScanResult<Map.Entry<String, String>>> hScan(String key, long cursor, ScanOptions options) {
        return asyncExecute(commandBuilder.hScan(key, cursor, options));
    }

    @Override
    public JimFuture<Long> pfAdd(String key, String... values) {
        return asyncExecute(commandBuilder.pfAdd(key, values));
    }

    @Override
    public JimFuture<Long> pfCount(String key) {
        return asyncExecute(commandBuilder.pfCount(key));
    }

    /**
     * Each sync method forwards syncNum and a timeout alongside the usual arguments. Neither is
     * validated or converted here, and this timeout has no TimeUnit, so its unit is whatever
     * commandBuilder assumes.
     */
    @Override
    public JimFuture<Boolean> syncSet(String key, String value, int syncNum, long timeout) {
        return asyncExecute(commandBuilder.syncSet(key, value, syncNum, timeout));
    }

    @Override
    public JimFuture<Long> syncSetRange(String key, String value, long offset, int syncNum, long timeout) {
        return asyncExecute(commandBuilder.syncSetRange(key, value, offset, syncNum, timeout));
    }

    @Override
    public JimFuture<Long> syncDel(String key, int syncNum, long timeout) {
        return asyncExecute(commandBuilder.syncDel(key, syncNum, timeout));
    }

    @Override
    public JimFuture<Boolean> syncExpire(String key, long seconds, TimeUnit unit, int syncNum, long timeout) {
        return asyncExecute(commandBuilder.syncExpire(key, seconds, unit, syncNum, timeout));
    }

    @Override
    public JimFuture<Boolean> syncPExpire(String key, long milliseconds, TimeUnit unit, int syncNum, long timeout) {
        return asyncExecute(commandBuilder.syncPExpire(key, milliseconds, unit, syncNum, timeout));
    }

    @Override
    public JimFuture<Boolean> syncExpireAt(String key, Date timestamp, int syncNum, long timeout) {
        return asyncExecute(commandBuilder.syncExpireAt(key, timestamp, syncNum, timeout));
    }

    @Override
    public JimFuture<Boolean> syncPExpireAt(String key, Date timestamp, int syncNum, long timeout) {
        return asyncExecute(commandBuilder.syncPExpireAt(key, timestamp, syncNum, timeout));
    }

    @Override
    public JimFuture<String> syncGetSet(String key, String value, int syncNum, long timeout) {
        return asyncExecute(commandBuilder.syncGetSet(key, value, syncNum, timeout));
    }

    @Override
    public JimFuture<Boolean> syncSetNX(String key, String value, int syncNum, long timeout) {
        return asyncExecute(commandBuilder.syncSetNX(key, value, syncNum, timeout));
    }

    /**
     * One of two commands with two timeouts. timeout is paired with unit, as in setEx, while
     * syncTimeout has no unit and sits where the other sync methods put timeout; mixing the two up
     * is not caught here.
     */
    @Override
    public JimFuture<Boolean> syncSetEx(String key, String value, long timeout, TimeUnit unit, int syncNum, long syncTimeout) {
        return asyncExecute(commandBuilder.syncSetEx(key, value, timeout, unit, syncNum, syncTimeout));
    }

    @Override
    public JimFuture<Boolean> syncPSetEx(String key, String value, long timeout, TimeUnit unit, int syncNum, long syncTimeout) {
        return asyncExecute(commandBuilder.syncPSetEx(key, value, timeout, unit, syncNum, syncTimeout));
    }

    @Override
    public JimFuture<Long> syncDecr(String key, int syncNum, long timeout) {
        return asyncExecute(commandBuilder.syncDecr(key, syncNum, timeout));
    }

    @Override
    public JimFuture<Long> syncDecrBy(String key, long increment, int syncNum, long timeout) {
        return asyncExecute(commandBuilder.syncDecrBy(key, increment, syncNum, timeout));
    }

    @Override
    public JimFuture<Long> syncIncr(String key, int syncNum, long timeout) {
        return asyncExecute(commandBuilder.syncIncr(key, syncNum, timeout));
    }

    @Override
    public JimFuture<Long> syncIncrBy(String key, long increment, int syncNum, long timeout) {
        return asyncExecute(commandBuilder.syncIncrBy(key, increment, syncNum, timeout));
    }

    /**
     * Same compile-time overload choice as incrBy: a double increment lands here and yields
     * Double, and a long or int increment goes to the Long version above.
     */
    @Override
    public JimFuture<Double> syncIncrBy(String key, double increment, int syncNum, long timeout) {
        return asyncExecute(commandBuilder.syncIncrBy(key, increment, syncNum, timeout));
    }

    @Override
    public JimFuture<Long> syncAppend(String key, String value, int syncNum, long timeout) {
        return asyncExecute(commandBuilder.syncAppend(key, value, syncNum, timeout));
    }

    @Override
    public JimFuture<Boolean> syncHSet(String key, String field, String value, int syncNum, long timeout) {
        return asyncExecute(commandBuilder.syncHSet(key, field, value, syncNum, timeout));
    }

    @Override
    public JimFuture<Boolean> syncHSetNX(String key, String field, String value, int syncNum, long timeout) {
        return asyncExecute(commandBuilder.syncHSetNX(key, field, value, syncNum, timeout));
    }

    @Override
    public JimFuture<Boolean> syncHMSet(String key, Map<String, String> map, int syncNum, long timeout) {
        return asyncExecute(commandBuilder.syncHMSet(key, map, syncNum, timeout));
    }

    @Override
    public JimFuture<Long> syncHIncrBy(String key, String field, long increment, int syncNum, long timeout) {
        return asyncExecute(commandBuilder.syncHIncrBy(key, field, increment, syncNum, timeout));
    }

    @Override
    public JimFuture<Double> syncHIncrBy(String key, String field, double increment, int syncNum, long timeout) {
        return asyncExecute(commandBuilder.syncHIncrBy(key, field, increment, syncNum, timeout));
    }

    /**
     * Because fields is varargs it must come last, so syncNum and timeout move ahead of the fields
     * here, unlike hDel. syncRPush, syncLPush, syncSAdd, syncSRem and syncZRem use the same order.
     */
    @Override
    public JimFuture<Long> syncHDel(String key, int syncNum, long timeout, String... fields) {
        return asyncExecute(commandBuilder.syncHDel(key, syncNum, timeout, fields));
    }

    @Override
    public JimFuture<Long> syncRPush(String key, int syncNum, long timeout, String... values) {
        return asyncExecute(commandBuilder.syncRPush(key, syncNum, timeout, values));
    }

    @Override
    public JimFuture<Long> syncRPushX(String key, String value, int syncNum, long timeout) {
        return asyncExecute(commandBuilder.syncRPushX(key, value, syncNum, timeout));
    }

    @Override
    public JimFuture<Long> syncLPush(String key, int syncNum, long timeout, String... values) {
        return asyncExecute(commandBuilder.syncLPush(key, syncNum, timeout, values));
    }

    @Override
    public JimFuture<Long> syncLPushX(String key, String value, int syncNum, long timeout) {
        return asyncExecute(commandBuilder.syncLPushX(key, value, syncNum, timeout));
    }

    @Override
    public JimFuture<Long> syncLInsert(String key, Position where, String pivot, String value, int syncNum, long timeout) {
        return asyncExecute(commandBuilder.syncLInsert(key, where, pivot, value, syncNum, timeout));
    }

    /**
     * Yields Boolean where lTrim yields String. The start and end range is forwarded unchanged,
     * just as in lTrim.
     */
    @Override
    public JimFuture<Boolean> syncLTrim(String key, long start, long end, int syncNum, long timeout) {
        return asyncExecute(commandBuilder.syncLTrim(key, start, end, syncNum, timeout));
    }

    @Override
    public JimFuture<Boolean> syncLSet(String key, long index, String value, int syncNum, long timeout) {
        return asyncExecute(commandBuilder.syncLSet(key, index, value, syncNum, timeout));
    }

    @Override
    public JimFuture<Long> syncLRem(String key, long count, String value, int syncNum, long timeout) {
        return asyncExecute(commandBuilder.syncLRem(key, count, value, syncNum, timeout));
    }

    @Override
    public JimFuture<String> syncLPop(String key, int syncNum, long timeout) {
        return asyncExecute(commandBuilder.syncLPop(key, syncNum, timeout));
    }

    @Override
    public JimFuture<String> syncRPop(String key, int syncNum, long timeout) {
        return asyncExecute(commandBuilder.syncRPop(key, syncNum, timeout));
    }

    @Override
    public JimFuture<Long> syncSAdd(String key, int syncNum, long timeout, String... values) {
        return asyncExecute(commandBuilder.syncSAdd(key, syncNum, timeout, values));
    }

    @Override
    public JimFuture<Long> syncSRem(String key, int syncNum, long timeout, String... members) {
        return asyncExecute(commandBuilder.syncSRem(key, syncNum, timeout, members));
    }


    @Override
    public JimFuture<String> syncSPop(String key, int syncNum, long timeout) {
        return asyncExecute(commandBuilder.syncSPop(key, syncNum, timeout));
    }

    @Override
    public JimFuture<Boolean> syncZAdd(String key, double score, String value, int syncNum, long timeout) {
        return asyncExecute(commandBuilder.syncZAdd(key, score, value, syncNum, timeout));
    }

    @Override
    public JimFuture<Long> syncZRem(String key, int syncNum, long timeout, String... members) {
        return asyncExecute(commandBuilder.syncZRem(key, syncNum, timeout, members));
    }

    @Override
    public JimFuture<Double> syncZIncrBy(String key, double score, String value, int syncNum, long timeout) {
        return asyncExecute(commandBuilder.syncZIncrBy(key, score, value, syncNum, timeout));
    }


    @Override
    public JimFuture<Long> syncZRemRange(String key, long start, long end, int syncNum, long timeout) {
        return asyncExecute(commandBuilder.syncZRemRange(key, start, end, syncNum, timeout));
    }

    @Override
    public JimFuture<Long> syncZRemRangeByScore(String key, double min, double max, int syncNum, long timeout) {
        return asyncExecute(commandBuilder.syncZRemRangeByScore(key, min, max, syncNum, timeout));
    }

    /**
     * A single-key query forwarded like the others; the Long result comes from the built command.
     */
    @Override
    public JimFuture<Long> objectIdletime(String key) {
        return asyncExecute(commandBuilder.objectIdletime(key));
    }

    /**
     * Takes two keys, source and destination, in one command. This class does not check which
     * shard either key maps to.
     */
    @Override
    public JimFuture<Boolean> sMove(String source, String destination, String member) {
        return asyncExecute(commandBuilder.sMove(source, destination, member));
    }

    public JimFuture<Set<String>> sInter(String... keys) {
        return asyncExecute(commandBuilder.sInter(keys));
    }

    /**
     * destination comes first and the source keys follow as varargs; sUnionStore and sDiffStore
     * keep the same order.
     */
    @Override
    public JimFuture<Long> sInterStore(String destination, String... keys) {
        return asyncExecute(commandBuilder.sInterStore(destination, keys));
    }

    public JimFuture<Set<String>> sUnion(String... keys) {
        return asyncExecute(commandBuilder.sUnion(keys));
    }

    @Override
    public JimFuture<Long> sUnionStore(String destination, String... keys) {
        return asyncExecute(commandBuilder.sUnionStore(destination, keys));
    }

    @Override
    public JimFuture<String> restore(String key, byte[] dump, long ttl, TimeUnit unit) {
        // The TimeUnit is resolved here by TimeoutUtils.toMillis, so the builder receives a single
        // millisecond count. This differs from expire and the set overloads, which pass a value
        // and a unit.
        long ttlMillis = TimeoutUtils.toMillis(ttl, unit);
        // The builder takes the milliseconds before the dump bytes, the reverse of this method's
        // parameter order.
        return asyncExecute(commandBuilder.restore(key, ttlMillis, dump));
    }

    /**
     * Source and destination are both keys. The String result comes from the built command, which
     * is sent through asyncExecute like any single-key command.
     */
    @Override
    public JimFuture<String> rPopLPush(String source, String destination) {
        return asyncExecute(commandBuilder.rPopLPush(source, destination));
    }

    public JimFuture<Set<String>> sDiff(String... keys) {
        return asyncExecute(commandBuilder.sDiff(keys));
    }

    @Override
    public JimFuture<Long> sDiffStore(String destination, String... keys) {
        return asyncExecute(commandBuilder.sDiffStore(destination, keys));
    }
}
