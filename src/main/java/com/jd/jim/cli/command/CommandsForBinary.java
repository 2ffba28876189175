/*
 * Declares a command set keyed and valued by byte arrays, where each method returns its result
 * directly, as a boxed value, a byte[] or void, instead of through a future. Beyond what
 * AsyncCommandsForString offers, it adds calls over several keys: a varargs del, mGet,
 * mGetPartReturn, mSet, a key scan, and sInter, sUnion and sDiff. Of all its methods, only the
 * varargs del, mGetPartReturn and mSet declare exceptions. Java arrays inherit identity equals and
 * hashCode, so the Set<byte[]> and Map<byte[], byte[]> types used throughout match elements by
 * reference unless an implementation supplies its own comparison.
 */
package com.jd.jim.cli.command;

import com.jd.jim.cli.exception.MultiKeysException;
import com.jd.jim.cli.exception.MultiKeysReturnException;
import com.jd.jim.cli.protocol.DataType;
import com.jd.jim.cli.protocol.KeyScanResult;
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

public interface CommandsForBinary {
	Boolean exists(byte[] key);

	Long del(byte[] key);

	/**
	 * Passing one byte[] binds to del(byte[]) above, since Java tries fixed-arity methods first;
	 * two or more keys, or a byte[][] variable, reach this varargs form, the only del that
	 * declares MultiKeysException.
	 */
	Long del(byte[]... keys) throws MultiKeysException;

	DataType type(byte[] key);

	Boolean expire(byte[] key, long seconds, TimeUnit unit);

	Boolean pExpire(byte[] key, long millis, TimeUnit unit);

	Boolean expireAt(byte[] key, Date timestamp);

	Boolean pExpireAt(byte[] key, Date timestamp);

	Boolean persist(byte[] key);

	Long ttl(byte[] key);

	Long pTtl(byte[] key);

	List<byte[]> sort(byte[] key);

	List<byte[]> sort(byte[] key, SortParameters params);

	byte[] dump(byte[] key);

	/**
	 * Has the same parameter shape as mGet below but declares MultiKeysReturnException, which mGet
	 * does not.
	 */
	List<byte[]> mGetPartReturn(byte[]... keys) throws MultiKeysReturnException;

	/**
	 * The cursor is a byte[] and the result a KeyScanResult, unlike the long cursor that sScan,
	 * zScan and hScan take.
	 */
	KeyScanResult<byte[]> scan(byte[] cursor, ScanOptions scanOptions);

	byte[] get(byte[] key);

	byte[] getSet(byte[] key, byte[] value);

	List<byte[]> mGet(byte[]... keys);

	/**
	 * Returns nothing, so the caller gets no result; the NX overloads below return a Boolean
	 * instead.
	 */
	void set(byte[] key, byte[] value);

	Boolean set(byte[] key, byte[] value, boolean NX);

	Boolean set(byte[] key, byte[] value, long time, TimeUnit unit, boolean NX);

	Boolean setNX(byte[] key, byte[] value);

	void setEx(byte[] key, byte[] value, long seconds, TimeUnit unit);

	void pSetEx(byte[] key, byte[] value, long millis, TimeUnit unit);

	/**
	 * Map keys are byte[], so a HashMap filled with two separate arrays that hold the same bytes
	 * keeps both entries and passes both.
	 */
	void mSet(Map<byte[], byte[]> tuple) throws MultiKeysException;

	Long incr(byte[] key);

	Long incrBy(byte[] key, long delta);

	/**
	 * An int or long delta binds to the Long overload above; only a float or double delta binds
	 * here.
	 */
	Double incrBy(byte[] key, double delta);

	Long decr(byte[] key);

	Long decrBy(byte[] key, long delta);

	Long append(byte[] key, byte[] value);

	byte[] getRange(byte[] key, long start, long end);

	Long setRange(byte[] key, byte[] value, long offset);

	Boolean getBit(byte[] key, long offset);

	Boolean setBit(byte[] key, long offset, boolean value);

	Long bitCount(byte[] key);

	Long bitCount(byte[] key, long start, long end);

	Long strLen(byte[] key);

	Long rPush(byte[] key, byte[]... values);

	Long lPush(byte[] key, byte[]... values);

	Long rPushX(byte[] key, byte[] value);

	Long lPushX(byte[] key, byte[] value);

	Long lLen(byte[] key);

	List<byte[]> lRange(byte[] key, long start, long end);

	/**
	 * Returns void, while syncLTrim returns a Boolean.
	 */
	void lTrim(byte[] key, long start, long end);

	byte[] lIndex(byte[] key, long index);

	Long lInsert(byte[] key, Position where, byte[] pivot, byte[] value);

	void lSet(byte[] key, long index, byte[] value);

	Long lRem(byte[] key, long count, byte[] value);

	byte[] lPop(byte[] key);

	byte[] rPop(byte[] key);

	Long sAdd(byte[] key, byte[]... members);

	Long sRem(byte[] key, byte[]... members);

	byte[] sPop(byte[] key);

	Long sCard(byte[] key);

	Boolean sIsMember(byte[] key, byte[] member);

	/**
	 * In a hash-based Set, contains with a newly built array of equal bytes is false, because
	 * arrays do not override equals; iterating and comparing with java.util.Arrays.equals avoids
	 * that.
	 */
	Set<byte[]> sMembers(byte[] key);

	byte[] sRandMember(byte[] key);

	List<byte[]> sRandMember(byte[] key, long count);
    
    ScanResult<byte[]> sScan(byte[] key, long cursor, ScanOptions scanOptions);

	Boolean zAdd(byte[] key, double score, byte[] member);

	/**
	 * Members arrive as ZSetTuple entries, and the result is a Long, not the Boolean of the
	 * single-member overload.
	 */
	Long zAdd(byte[] key, Set<ZSetTuple<byte[]>> tuples);

	Long zRem(byte[] key, byte[]... members);

	Double zIncrBy(byte[] key, double increment, byte[] member);

	Long zRank(byte[] key, byte[] member);

	Long zRevRank(byte[] key, byte[] member);

	Set<byte[]> zRange(byte[] key, long start, long end);

	Set<ZSetTuple<byte[]>> zRangeWithScores(byte[] key, long start, long end);

	Set<byte[]> zRangeByScore(byte[] key, double min, double max);

	Set<ZSetTuple<byte[]>> zRangeByScoreWithScores(byte[] key, double min, double max);

	Set<byte[]> zRangeByScore(byte[] key, double min, double max, long offset, long count);

	Set<ZSetTuple<byte[]>> zRangeByScoreWithScores(byte[] key, double min, double max,
                                                   long offset, long count);

	Set<byte[]> zRangeByLex(byte[] key, byte[] min, byte[] max);

	Set<byte[]> zRangeByLex(byte[] key, byte[] min, byte[] max, long offset, long count);

	Set<byte[]> zRevRange(byte[] key, long start, long end);

	Set<ZSetTuple<byte[]>> zRevRangeWithScores(byte[] key, long start, long end);

	/**
	 * max comes before min, the reverse of zRangeByScore; both are double, so passing them in the
	 * other order still compiles.
	 */
	Set<byte[]> zRevRangeByScore(byte[] key, double max, double min);

	Set<ZSetTuple<byte[]>> zRevRangeByScoreWithScores(byte[] key, double max, double min);

	Set<byte[]> zRevRangeByScore(byte[] key, double max, double min,
			long offset, long count);

	Set<ZSetTuple<byte[]>> zRevRangeByScoreWithScores(byte[] key, double max, double min,
			long offset, long count);

	Long zCount(byte[] key, double min, double max);

	Long zCard(byte[] key);

	Double zScore(byte[] key, byte[] member);

	Long zRemRange(byte[] key, long start, long end);

	Long zRemRangeByScore(byte[] key, double min, double max);

	Long zRemRangeByLex(byte[] key, byte[] min, byte[] max);

	ScanResult<ZSetTuple<byte[]>> zScan(byte[] key, long cursor, ScanOptions scanOptions);

	Boolean hSet(byte[] key, byte[] field, byte[] value);

	Boolean hSetNX(byte[] key, byte[] field, byte[] value);

	byte[] hGet(byte[] key, byte[] field);

	List<byte[]> hMGet(byte[] key, byte[]... fields);

	/**
	 * Returns void, while syncHMSet returns a Boolean for the same map.
	 */
	void hMSet(byte[] key, Map<byte[], byte[]> tuple);

	Long hIncrBy(byte[] key, byte[] field, long value);

	Double hIncrBy(byte[] key, byte[] field, double value);

	Boolean hExists(byte[] key, byte[] field);

	Long hDel(byte[] key, byte[]... fields);

	Long hLen(byte[] key);

	Set<byte[]> hKeys(byte[] key);

	List<byte[]> hVals(byte[] key);

	/**
	 * Looking up a field with a fresh byte[] of equal content misses in a hash-based map;
	 * iterating entrySet and comparing bytes finds it.
	 */
	Map<byte[], byte[]> hGetAll(byte[] key);
    
    /**
     * Each entry pairs a field array with its value array, under the same identity rules as
     * hGetAll.
     */
    ScanResult<Map.Entry<byte[], byte[]>> hScan(byte[] key, long cursor, ScanOptions scanOptions);

	Long pfAdd(byte[] key, byte[]... elements);

	Long pfCount(byte[] key);

	/**
	 * Each sync method adds an int syncNum and a bare long timeout; for commands that are void
	 * above, such as set, lTrim, lSet and hMSet, the sync forms return a Boolean.
	 */
	Boolean syncSet(byte[] key, byte[] value, int syncNum, long timeout);

	Long syncSetRange(byte[] key, byte[] value, long offset, int syncNum, long timeout);

	Long syncDel(byte[] key, int syncNum, long timeout);

	Boolean syncExpire(byte[] key, long seconds, TimeUnit unit, int syncNum, long timeout);

	Boolean syncPExpire(byte[] key, long millis, TimeUnit unit, int syncNum, long timeout);

	Boolean syncExpireAt(byte[] key, Date timestamp, int syncNum, long timeout);

	Boolean syncPExpireAt(byte[] key, Date timestamp, int syncNum, long timeout);

	byte[] syncGetSet(byte[] key, byte[] value, int syncNum, long timeout);

	Boolean syncSetNX(byte[] key, byte[] value, int syncNum, long timeout);

	Boolean syncSetEx(byte[] key, byte[] value, long seconds, TimeUnit unit, int syncNum, long timeout);

	Boolean syncPSetEx(byte[] key, byte[] value, long millis, TimeUnit unit, int syncNum, long timeout);

	Long syncDecr(byte[] key, int syncNum, long timeout);

	Long syncDecrBy(byte[] key, long delta, int syncNum, long timeout);

	Long syncIncr(byte[] key, int syncNum, long timeout);

	Long syncIncrBy(byte[] key, long delta, int syncNum, long timeout);

	Double syncIncrBy(byte[] key, double delta, int syncNum, long timeout);

	Long syncAppend(byte[] key, byte[] value, int syncNum, long timeout);

	Boolean syncHSet(byte[] key, byte[] field, byte[] value, int syncNum, long timeout);

	Boolean syncHSetNX(byte[] key, byte[] field, byte[] value, int syncNum, long timeout);

	Boolean syncHMSet(byte[] key, Map<byte[], byte[]> tuple, int syncNum, long timeout);

	Long syncHIncrBy(byte[] key, byte[] field, long value, int syncNum, long timeout);

	Double syncHIncrBy(byte[] key, byte[] field, double value, int syncNum, long timeout);

	/**
	 * Because varargs must come last in Java, syncNum and timeout sit before the fields here, and
	 * likewise in the other multi-value sync methods.
	 */
	Long syncHDel(byte[] key, int syncNum, long timeout, byte[]... fields);

	Long syncRPush(byte[] key, int syncNum, long timeout, byte[]... values);

	Long syncRPushX(byte[] key, byte[] value, int syncNum, long timeout);

	Long syncLPush(byte[] key, int syncNum, long timeout, byte[]... values);

	Long syncLPushX(byte[] key, byte[] value, int syncNum, long timeout);

	Long syncLInsert(byte[] key, Position where, byte[] pivot,
                     byte[] value, int syncNum, long timeout);

	Boolean syncLTrim(byte[] key, long start, long end, int syncNum, long timeout);

	Boolean syncLSet(byte[] key, long index, byte[] value, int syncNum, long timeout);

	Long syncLRem(byte[] key, long count, byte[] value, int syncNum, long timeout);

	byte[] syncLPop(byte[] key, int syncNum, long timeout);

	byte[] syncRPop(byte[] key, int syncNum, long timeout);

	Long syncSAdd(byte[] key, int syncNum, long timeout, byte[]... members);

	Long syncSRem(byte[] key, int syncNum, long timeout, byte[]... members);

	byte[] syncSPop(byte[] key, int syncNum, long timeout);

	Boolean syncZAdd(byte[] key, double score, byte[] member, int syncNum, long timeout);

	Long syncZRem(byte[] key, int syncNum, long timeout, byte[]... members);

	Double syncZIncrBy(byte[] key, double delta, byte[] member, int syncNum, long timeout);

	Long syncZRemRange(byte[] key, long start, long end, int syncNum, long timeout);

	Long syncZRemRangeByScore(byte[] key, double min, double max, int syncNum, long timeout);

	Long objectIdletime(byte[] key);

	Boolean sMove(byte[] sourceKey, byte[] destKey, byte[] member);

	/**
	 * Returns the resulting set directly, whereas sInterStore below takes a destination key first
	 * and returns a Long.
	 */
	Set<byte[]> sInter(byte[]... keys);

	Long sInterStore(byte[] destKey, byte[]... keys);

	/**
	 * Takes any number of keys and returns a Set<byte[]>, whereas sUnionStore takes a destination
	 * key first and returns a Long.
	 */
	Set<byte[]> sUnion(byte[]... key);

	Long sUnionStore(byte[] destKey, byte[]... keys);

	String restore(byte[] key, byte[] serializedValue, long ttl, TimeUnit unit);

	byte[] rPopLPush(byte[] srcKey, byte[] dstKey);

	/**
	 * Returns a Set<byte[]>, while sDiffStore takes destKey first and returns a Long.
	 */
	Set<byte[]> sDiff(byte[]... key);

	Long sDiffStore(byte[] destKey, byte[]... keys);
}
