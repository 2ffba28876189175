/*
 * Declares an asynchronous command set whose keys, members, fields and values are Java strings;
 * every method returns a JimFuture around its boxed result instead of the result itself. Commands
 * with optional parts are overloaded by argument shape, and the chosen overload also fixes the
 * future's element type. A sync-prefixed family repeats many write commands with an extra int
 * syncNum and long timeout. The interface holds no state. Several commands that CommandsForBinary
 * declares as void come back here as JimFuture<String> or, in the sync family, JimFuture<Boolean>.
 */
package com.jd.jim.cli.command;

import com.jd.jim.cli.JimFuture;
import com.jd.jim.cli.protocol.DataType;
import com.jd.jim.cli.protocol.Position;
import com.jd.jim.cli.protocol.ScanOptions;
import com.jd.jim.cli.protocol.ScanResult;
import com.jd.jim.cli.protocol.SortParameters;
import com.jd.jim.cli.protocol.ZSetTuple;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public interface AsyncCommandsForString {
	JimFuture<Boolean> exists(String key);

	JimFuture<Long> del(String key);

	JimFuture<DataType> type(String key);

	/**
	 * The amount is read together with unit, so one span can be written more than one way, for
	 * example 5 with TimeUnit.MINUTES or 300 with TimeUnit.SECONDS; pExpire below pairs its millis
	 * with a TimeUnit in the same way.
	 */
	JimFuture<Boolean> expire(String key, long seconds, TimeUnit unit);

	JimFuture<Boolean> pExpire(String key, long millis, TimeUnit unit);

	/**
	 * Takes an absolute java.util.Date instant instead of a relative amount, so no TimeUnit is
	 * needed; pExpireAt has the same shape.
	 */
	JimFuture<Boolean> expireAt(String key, Date timestamp);

	JimFuture<Boolean> pExpireAt(String key, Date timestamp);

	JimFuture<Boolean> persist(String key);

	JimFuture<Long> ttl(String key);

	JimFuture<Long> pTtl(String key);

	JimFuture<List<String>> sort(String key);

	/**
	 * Adds SortParameters to sort(String); the result is a List, so it keeps the order in which
	 * elements are returned.
	 */
	JimFuture<List<String>> sort(String key, SortParameters sortParameters);

	/**
	 * Returns raw bytes even in this String-typed interface; restore near the end accepts a byte[]
	 * serializedValue, so their signatures line up.
	 */
	JimFuture<byte[]> dump(String key);

	JimFuture<String> get(String key);

	JimFuture<String> getSet(String key, String value);

	/**
	 * This form yields JimFuture<String>, while the two overloads below that take an NX flag yield
	 * Boolean; the compiler picks the overload by argument count, not by the flag's value, so
	 * set(k, v, false) still returns a Boolean future.
	 */
	JimFuture<String> set(String key, String value);

	JimFuture<Boolean> set(String key, String value, boolean NX);

	/**
	 * time is read through unit as in expire, and NX comes last, after the expiry pair.
	 */
	JimFuture<Boolean> set(String key, String value, long time, TimeUnit unit, boolean NX);

	JimFuture<Boolean> setNX(String key, String value);

	/**
	 * Returns a String future here, while syncSetEx returns a Boolean future.
	 */
	JimFuture<String> setEx(String key, String value, long seconds, TimeUnit unit);

	JimFuture<String> pSetEx(String key, String value, long millis, TimeUnit unit);

	JimFuture<Long> incr(String key);

	/**
	 * Java binds an int argument such as incrBy(k, 5) to this long overload, because both long and
	 * double widen from int and long is the more specific; only a float or double argument like
	 * 5.0 reaches the Double overload below.
	 */
	JimFuture<Long> incrBy(String key, long delta);

	JimFuture<Double> incrBy(String key, double delta);

	JimFuture<Long> decr(String key);

	JimFuture<Long> decrBy(String key, long delta);

	JimFuture<Long> append(String key, String value);

	JimFuture<String> getRange(String key, long start, long end);

	/**
	 * The offset comes after the value, unlike getRange, where the range bounds follow the key
	 * directly.
	 */
	JimFuture<Long> setRange(String key, String value, long offset);

	JimFuture<Boolean> getBit(String key, long offset);

	/**
	 * The bit value is a boolean, and offset is a long; getBit above uses the same offset type.
	 */
	JimFuture<Boolean> setBit(String key, long offset, boolean value);

	JimFuture<Long> bitCount(String key);

	/**
	 * Adds a start and end range to bitCount(String), and the return type stays Long.
	 */
	JimFuture<Long> bitCount(String key, long start, long end);

	JimFuture<Long> strLen(String key);

	/**
	 * values is varargs, so several can be sent in one call; rPush(k) with no values still
	 * compiles and passes an empty array.
	 */
	JimFuture<Long> rPush(String key, String... values);

	JimFuture<Long> lPush(String key, String... values);

	/**
	 * Takes exactly one value, unlike the varargs rPush and lPush.
	 */
	JimFuture<Long> rPushX(String key, String value);

	JimFuture<Long> lPushX(String key, String value);

	JimFuture<Long> lLen(String key);

	JimFuture<List<String>> lRange(String key, long start, long end);

	JimFuture<String> lTrim(String key, long start, long end);

	JimFuture<String> lIndex(String key, long index);

	/**
	 * where is a Position value and pivot is the existing element it refers to; the value to
	 * insert comes last.
	 */
	JimFuture<Long> lInsert(String key, Position where, String pivot, String value);

	JimFuture<String> lSet(String key, long index, String value);

	/**
	 * count comes before the value, the reverse of the order in lInsert's value arguments.
	 */
	JimFuture<Long> lRem(String key, long count, String value);

	JimFuture<String> lPop(String key);

	JimFuture<String> rPop(String key);

	JimFuture<Long> sAdd(String key, String... members);

	JimFuture<Long> sRem(String key, String... members);

	JimFuture<String> sPop(String key);

	JimFuture<Long> sCard(String key);

	JimFuture<Boolean> sIsMember(String key, String member);

	JimFuture<Set<String>> sMembers(String key);

	JimFuture<String> sRandMember(String key);

	/**
	 * Supplying count switches the future from a single String to a List<String>.
	 */
	JimFuture<List<String>> sRandMember(String key, long count);

	/**
	 * The cursor is a long and each page comes back as a ScanResult; zScan and hScan below follow
	 * the same pattern with different element types.
	 */
	JimFuture<ScanResult<String>> sScan(String key, long cursor, ScanOptions scanOptions);

	JimFuture<Boolean> zAdd(String key, double score, String member);

	/**
	 * Adding members as a Set of ZSetTuple changes the result from the Boolean of the
	 * single-member overload to a Long.
	 */
	JimFuture<Long> zAdd(String key, Set<ZSetTuple<String>> tuples);

	JimFuture<Long> zRem(String key, String... members);

	JimFuture<Double> zIncrBy(String key, double increment, String member);

	JimFuture<Long> zRank(String key, String member);

	JimFuture<Long> zRevRank(String key, String member);

	JimFuture<Set<String>> zRange(String key, long start, long end);

	JimFuture<Set<ZSetTuple<String>>> zRangeWithScores(String key, long start, long end);

	JimFuture<Set<String>> zRangeByScore(String key, double min, double max);

	JimFuture<Set<ZSetTuple<String>>> zRangeByScoreWithScores(String key, double min, double max);

	JimFuture<Set<String>> zRangeByScore(String key, double min, double max, long offset, long count);

	JimFuture<Set<ZSetTuple<String>>> zRangeByScoreWithScores(String key, double min, double max,
			long offset, long count);

	/**
	 * Bounds are Strings here, whereas the ByScore variants take double bounds; offset and count
	 * in the overload below follow the bounds.
	 */
	JimFuture<Set<String>> zRangeByLex(String key, String min, String max);

	JimFuture<Set<String>> zRangeByLex(String key, String min, String max, long offset, long count);

	JimFuture<Set<String>> zRevRange(String key, long start, long end);

	JimFuture<Set<ZSetTuple<String>>> zRevRangeWithScores(String key, long start, long end);

	/**
	 * Bounds are ordered max then min, the reverse of zRangeByScore; both are double, so passing
	 * them in the other order still compiles without warning.
	 */
	JimFuture<Set<String>> zRevRangeByScore(String key, double max, double min);

	JimFuture<Set<ZSetTuple<String>>> zRevRangeByScoreWithScores(String key, double max, double min);

	JimFuture<Set<String>> zRevRangeByScore(String key, double max, double min,
                                         long offset, long count);

	JimFuture<Set<ZSetTuple<String>>> zRevRangeByScoreWithScores(String key, double max, double min,
			long offset, long count);

	JimFuture<Long> zCount(String key, double min, double max);

	JimFuture<Long> zCard(String key);

	JimFuture<Double> zScore(String key, String member);

	/**
	 * Removes by long positions, while zRemRangeByScore takes double bounds and zRemRangeByLex
	 * takes String bounds.
	 */
	JimFuture<Long> zRemRange(String key, long start, long end);

	JimFuture<Long> zRemRangeByScore(String key, double min, double max);

	JimFuture<Long> zRemRangeByLex(String key, String min, String max);

	JimFuture<ScanResult<ZSetTuple<String>>> zScan(String key, long cursor, ScanOptions scanOptions);

	JimFuture<Boolean> hSet(String key, String field, String value);

	JimFuture<Boolean> hSetNX(String key, String field, String value);

	JimFuture<String> hGet(String key, String field);

	JimFuture<List<String>> hMGet(String key, String... fields);

	/**
	 * The whole hash is passed as one Map, and the call yields JimFuture<String>, while syncHMSet
	 * yields a Boolean.
	 */
	JimFuture<String> hMSet(String key, Map<String, String> hash);

	JimFuture<Long> hIncrBy(String key, String field, long value);

	/**
	 * Same overload rule as incrBy: an int or long value binds to the Long overload above, and a
	 * float or double value binds here.
	 */
	JimFuture<Double>  hIncrBy(String key, String field, double value);

	JimFuture<Boolean> hExists(String key, String field);

	JimFuture<Long> hDel(String key, String... fields);

	JimFuture<Long> hLen(String key);

	JimFuture<Set<String>> hKeys(String key);

	JimFuture<List<String>> hVals(String key);

	JimFuture<Map<String, String>> hGetAll(String key);
    
    /**
     * Each scanned hash entry arrives as a Map.Entry pairing field and value.
     */
    JimFuture<ScanResult<Map.Entry<String, String>>> hScan(String key, long cursor, ScanOptions scanOptions);

	JimFuture<Long> pfAdd(String key, String... values);

	JimFuture<Long> pfCount(String key);

	/**
	 * Each sync method adds an int syncNum and a bare long timeout after the command's own
	 * arguments; several return types differ from the plain forms, as with syncSet giving Boolean
	 * where set gives String.
	 */
	JimFuture<Boolean> syncSet(String key, String value, int syncNum, long timeout);

	JimFuture<Long> syncSetRange(String key, String value, long offset, int syncNum, long timeout);

	JimFuture<Long> syncDel(String key, int syncNum, long timeout);

	JimFuture<Boolean> syncExpire(String key, long seconds, TimeUnit unit, int syncNum, long timeout);

	JimFuture<Boolean> syncPExpire(String key, long millis, TimeUnit unit, int syncNum, long timeout);

	JimFuture<Boolean> syncExpireAt(String key, Date timestamp, int syncNum, long timeout);

	JimFuture<Boolean> syncPExpireAt(String key, Date timestamp, int syncNum, long timeout);

	JimFuture<String> syncGetSet(String key, String value, int syncNum, long timeout);

	JimFuture<Boolean> syncSetNX(String key, String value, int syncNum, long timeout);

	JimFuture<Boolean> syncSetEx(String key, String value, long seconds, TimeUnit unit, int syncNum, long timeout);

	JimFuture<Boolean> syncPSetEx(String key, String value, long millis, TimeUnit unit, int syncNum, long timeout);

	JimFuture<Long> syncDecr(String key, int syncNum, long timeout);

	JimFuture<Long> syncDecrBy(String key, long delta, int syncNum, long timeout);

	JimFuture<Long> syncIncr(String key, int syncNum, long timeout);

	JimFuture<Long> syncIncrBy(String key, long delta, int syncNum, long timeout);

	JimFuture<Double> syncIncrBy(String key, double delta, int syncNum, long timeout);

	JimFuture<Long> syncAppend(String key, String value, int syncNum, long timeout);

	JimFuture<Boolean> syncHSet(String key, String field, String value, int syncNum, long timeout);

	JimFuture<Boolean> syncHSetNX(String key, String field, String value, int syncNum, long timeout);

	JimFuture<Boolean> syncHMSet(String key, Map<String, String> hash, int syncNum, long timeout);

	JimFuture<Long> syncHIncrBy(String key, String field, long value, int syncNum, long timeout);

	JimFuture<Double> syncHIncrBy(String key, String field, double value, int syncNum, long timeout);

	/**
	 * Varargs must be the last parameter in Java, so in this and every other multi-value sync
	 * method syncNum and timeout move ahead of the values, as in syncHDel(k, 2, 500L, "a", "b").
	 */
	JimFuture<Long> syncHDel(String key, int syncNum, long timeout, String... fields);

	JimFuture<Long> syncRPush(String key, int syncNum, long timeout, String... values);

	JimFuture<Long> syncRPushX(String key, String value, int syncNum, long timeout);

	JimFuture<Long> syncLPush(String key, int syncNum, long timeout, String... values);

	JimFuture<Long> syncLPushX(String key, String value, int syncNum, long timeout);

	JimFuture<Long> syncLInsert(String key, Position where, String pivot, String value, int syncNum, long timeout);

	/**
	 * Yields a Boolean future, where lTrim yields a String future.
	 */
	JimFuture<Boolean> syncLTrim(String key, long start, long end, int syncNum, long timeout);

	JimFuture<Boolean> syncLSet(String key, long index, String value, int syncNum, long timeout);

	JimFuture<Long> syncLRem(String key, long count, String value, int syncNum, long timeout);

	JimFuture<String> syncLPop(String key, int syncNum, long timeout);

	JimFuture<String> syncRPop(String key, int syncNum, long timeout);

	JimFuture<Long> syncSAdd(String key, int syncNum, long timeout, String... members);

	JimFuture<Long> syncSRem(String key, int syncNum, long timeout, String... members);

	JimFuture<String> syncSPop(String key, int syncNum, long timeout);

	JimFuture<Boolean> syncZAdd(String key, double score, String member, int syncNum, long timeout);

	JimFuture<Long> syncZRem(String key, int syncNum, long timeout, String... members);

	JimFuture<Double> syncZIncrBy(String key, double delta, String member, int syncNum, long timeout);

	JimFuture<Long> syncZRemRange(String key, long start, long end, int syncNum, long timeout);

	JimFuture<Long> syncZRemRangeByScore(String key, double min, double max, int syncNum, long timeout);

	JimFuture<Long> objectIdletime(String key);

	JimFuture<Boolean> sMove(String sourceKey, String destKey, String member);

	/**
	 * destKey comes first and the source keys follow as varargs; a call with only destKey passes
	 * an empty source array.
	 */
	JimFuture<Long> sInterStore(String destKey, String...keys);

	JimFuture<Long> sUnionStore(String destKey, String... keys);

	/**
	 * ttl is read through unit, like the expiry amounts above.
	 */
	JimFuture<String> restore(String key, byte[] serializedValue, long ttl, TimeUnit unit);

	/**
	 * The source key comes first and the destination key second.
	 */
	JimFuture<String> rPopLPush(String srcKey, String dstKey);

	JimFuture<Long> sDiffStore(String destKey, String... keys);
}
