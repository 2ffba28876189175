/*
 * Declares the asynchronous Redis command set over raw byte arrays, grouped into key, string,
 * list, set, sorted-set, hash and HyperLogLog commands. Every method returns a JimFuture instead
 * of a value, so the caller issues a command and reads the reply from the future afterwards. A
 * second group of sync-prefixed methods repeats the write commands with two extra arguments,
 * syncNum and timeout. Some of these report success as Boolean where the plain form returns a
 * String. The last part adds a few commands that work on a second key, and restore.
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

/**
 * A complete binary async redis command interface
 */
public  interface AsyncCommandsForBinary {

    /* key */
    JimFuture<Boolean> exists(byte[] key);

    /**
     * In Redis DEL replies with the count of keys removed, so for this single key the result is 0
     * or 1.
     */
    JimFuture<Long> del(byte[] key);

    JimFuture<DataType> type(byte[] key);

    /**
     * The amount and TimeUnit together give the duration, e.g. 2 with MINUTES is 120 seconds.
     */
    JimFuture<Boolean> expire(byte[] key, long seconds, TimeUnit unit);

    //PEXPIRE key milliseconds
    JimFuture<Boolean> pExpire(byte[] key, long milliseconds, TimeUnit unit);

    /**
     * Takes an absolute Date instead of a duration; in Redis a moment already past deletes the key
     * at once.
     */
    JimFuture<Boolean> expireAt(byte[] key, Date date);

    JimFuture<Boolean> pExpireAt(byte[] key, Date date);

    /**
     * Redis PERSIST removes the timeout and replies false when the key has none or does not exist.
     */
    JimFuture<Boolean> persist(byte[] key);

    /**
     * Redis TTL replies -2 for a missing key, -1 for a key without a timeout, and otherwise the
     * remaining seconds; pTtl gives the same in milliseconds.
     */
    JimFuture<Long> ttl(byte[] key);

    JimFuture<Long> pTtl(byte[] key);

    /**
     * Without parameters Redis SORT orders elements numerically ascending and fails on elements
     * that are not numbers.
     */
    JimFuture<List<byte[]>> sort(byte[] key);

    JimFuture<List<byte[]>> sort(byte[] key, SortParameters params);

    /**
     * The bytes from dump are the serialized form that restore accepts to recreate the value under
     * a key.
     */
    JimFuture<byte[]> dump(byte[] key);

    /* strings */

    JimFuture<byte[]> get(byte[] key);

    /**
     * Redis GETSET stores the new value and replies with the previous one, or nil when the key did
     * not exist.
     */
    JimFuture<byte[]> getSet(byte[] key, byte[] value);

    /**
     * SET key value
     *
     * @return simple-string-reply: OK if SET was executed correctly.
     */
    JimFuture<String> set(byte[] key, byte[] value);


    /**
     * Unlike set(key, value), this overload reports its result as Boolean and takes the nxxx flag.
     */
    JimFuture<Boolean> set(byte[] key, byte[] value, boolean nxxx);


    /**
     * Combines an expiry, given as amount plus TimeUnit, with the nxxx flag in one call.
     */
    JimFuture<Boolean> set(byte[] key, byte[] value, long expiration, TimeUnit timeUnit, boolean nxxx);

    /**
     * Redis SETNX stores only when the key is absent, replying true then and false when the key
     * already exists.
     */
    JimFuture<Boolean> setNX(byte[] key, byte[] value);


    /**
     * Redis SETEX counts seconds and PSETEX milliseconds; both forms here take the amount with a
     * TimeUnit.
     */
    JimFuture<String> setEx(byte[] key, byte[] value, long seconds, TimeUnit timeUnit);

    JimFuture<String> pSetEx(byte[] key, byte[] value, long millis, TimeUnit timeUnit);

    JimFuture<Long> incr(byte[] key);

    JimFuture<Long> incrBy(byte[] key, long delta);

    /**
     * Overload resolution picks by argument type: incrBy(key, 1) calls the long form returning
     * Long, while incrBy(key, 1.5) calls this one returning Double.
     */
    JimFuture<Double>incrBy(byte[] key, double delta);

    JimFuture<Long> decr(byte[] key);

    JimFuture<Long> decrBy(byte[] key, long delta);

    /**
     * Redis APPEND creates the key when missing and replies with the length after appending.
     */
    JimFuture<Long> append(byte[] key, byte[] value);

    /**
     * Redis GETRANGE bounds are inclusive and negative ones count from the end, so on "Hello" 0, 2
     * gives "Hel" and 0, -1 gives the whole value.
     */
    JimFuture<byte[]> getRange(byte[] key, long start, long end);

    /**
     * Redis SETRANGE pads with zero bytes when offset lies past the end and replies with the new
     * length; writing 2 bytes at offset 5 into a 3-byte value yields length 7.
     */
    JimFuture<Long> setRange(byte[] key, byte[] value, long offset);

    /**
     * Offsets past the end of the value read as 0.
     */
    JimFuture<Boolean> getBit(byte[] key, long offset);


    /**
     * Redis SETBIT replies with the bit's previous value, not the new one.
     */
    JimFuture<Boolean> setBit(byte[] key, long offset, boolean value);

    JimFuture<Long> bitCount(byte[] key);


    /**
     * In Redis BITCOUNT start and end are inclusive byte indexes, so 0, 0 counts the set bits of
     * the first byte only.
     */
    JimFuture<Long> bitCount(byte[] key, long start, long end);

    /**
     * Redis replies 0 for a missing key.
     */
    JimFuture<Long> strLen(byte[] key);


    /* lists */
    JimFuture<Long> rPush(byte[] key, byte[]... values);

    /**
     * Redis LPUSH inserts the values one after another at the head, so lPush(key, a, b, c) leaves
     * c first; the reply is the list length.
     */
    JimFuture<Long> lPush(byte[] key, byte[]... values);

    /**
     * The X variants push only when the list already exists and reply 0 otherwise.
     */
    JimFuture<Long> rPushX(byte[] key, byte[] value);

    JimFuture<Long> lPushX(byte[] key, byte[] value);

    JimFuture<Long> lLen(byte[] key);

    /**
     * Indexes are inclusive and negative ones count from the tail, so 0, -1 returns the whole
     * list.
     */
    JimFuture<List<byte[]>> lRange(byte[] key, long start, long end);

    JimFuture<String> lTrim(byte[] key, long start, long end);

    /**
     * Negative indexes count from the tail, so -1 is the last element.
     */
    JimFuture<byte[]> lIndex(byte[] key, long index);

    /**
     * Redis LINSERT replies with the new length, -1 when the pivot is not found and 0 when the key
     * does not exist.
     */
    JimFuture<Long> lInsert(byte[] key, Position where, byte[] pivot, byte[] value);

    JimFuture<String> lSet(byte[] key, long index, byte[] value);

    /**
     * In Redis LREM a count above 0 removes that many matches from the head, below 0 from the
     * tail, and 0 removes all; list a,b,a,a with count -2 becomes a,b.
     */
    JimFuture<Long> lRem(byte[] key, long count, byte[] value);

    JimFuture<byte[]> lPop(byte[] key);

    JimFuture<byte[]> rPop(byte[] key);

    /* sets */
    JimFuture<Long> sAdd(byte[] key, byte[]... values);

    JimFuture<Long> sRem(byte[] key, byte[]... values);

    /**
     * sPop removes the random member it returns, whereas sRandMember leaves it in the set.
     */
    JimFuture<byte[]> sPop(byte[] key);

    JimFuture<Long> sCard(byte[] key);

    JimFuture<Boolean> sIsMember(byte[] key, byte[] value);


    JimFuture<Set<byte[]>> sMembers(byte[] key);

    JimFuture<byte[]> sRandMember(byte[] key);


    /**
     * In Redis a positive count returns up to count distinct members, while a negative count may
     * repeat members and returns its absolute value of them, so -5 on a 2-member set gives 5
     * elements.
     */
    JimFuture<List<byte[]>> sRandMember(byte[] key, long count);


    /**
     * In Redis a scan starts at cursor 0 and is complete when the server returns cursor 0 again.
     */
    JimFuture<ScanResult<byte[]>> sScan(byte[] key, long cursor, ScanOptions options);

    /* sorted sets */
    JimFuture<Boolean> zAdd(byte[] key, double score, byte[] value);

    /**
     * Redis ZADD counts only newly added members; members already present just get their score
     * updated.
     */
    JimFuture<Long> zAdd(byte[] key, Set<ZSetTuple<byte[]>> tuples);

    JimFuture<Long> zRem(byte[] key, byte[]... values);


    /**
     * Replies with the member's score after the increment; a missing member starts from 0.
     */
    JimFuture<Double> zIncrBy(byte[] key, double score, byte[] value);


    /**
     * Ranks are 0-based by ascending score, while zRevRank counts from the highest; Redis replies
     * nil for a missing member.
     */
    JimFuture<Long> zRank(byte[] key, byte[] value);


    JimFuture<Long> zRevRank(byte[] key, byte[] value);


    JimFuture<Set<byte[]>> zRange(byte[] key, long start, long end);


    /**
     * The WithScores forms return ZSetTuple entries pairing each member with its score.
     */
    JimFuture<Set<ZSetTuple<byte[]>>> zRangeWithScores(byte[] key, long start, long end);


    JimFuture<Set<byte[]>> zRangeByScore(byte[] key, double min, double max);


    JimFuture<Set<ZSetTuple<byte[]>>> zRangeByScoreWithScores(byte[] key, double min, double max);


    /**
     * offset and count page through the matches; offset 10 with count 5 returns the 11th to 15th.
     */
    JimFuture<Set<byte[]>> zRangeByScore(byte[] key, double min, double max, long offset, long count);


    JimFuture<Set<ZSetTuple<byte[]>>> zRangeByScoreWithScores(byte[] key, double min, double max, long offset, long count);

    /**
     * In Redis lexical bounds, a leading [ is inclusive and ( exclusive, while - and + stand for
     * the lowest and highest values.
     */
    JimFuture<Set<byte[]>> zRangeByLex(byte[] key, byte[] min, byte[] max);

    JimFuture<Set<byte[]>> zRangeByLex(byte[] key, byte[] min, byte[] max, long offset, long count);


    JimFuture<Set<byte[]>> zRevRange(byte[] key, long start, long end);


    JimFuture<Set<ZSetTuple<byte[]>>> zRevRangeWithScores(byte[] key, long start, long end);

    /**
     * The reverse score methods take max before min; in Redis swapping them yields an empty
     * result.
     */
    JimFuture<Set<byte[]>> zRevRangeByScore(byte[] key, double max, double min);

    JimFuture<Set<ZSetTuple<byte[]>>> zRevRangeByScoreWithScores(byte[] key, double max, double min);


    JimFuture<Set<byte[]>> zRevRangeByScore(byte[] key, double max, double min, long offset, long count);


    JimFuture<Set<ZSetTuple<byte[]>>> zRevRangeByScoreWithScores(byte[] key, double max, double min, long offset, long count);


    JimFuture<Long> zCount(byte[] key, double min, double max);

    JimFuture<Long> zCard(byte[] key);

    JimFuture<Double> zScore(byte[] key, byte[] value);

    /**
     * Replies with the number of members removed.
     */
    JimFuture<Long> zRemRange(byte[] key, long start, long end);

    JimFuture<Long> zRemRangeByScore(byte[] key, double min, double max);

    /**
     * min and max use the same lexical syntax as zRangeByLex.
     */
    JimFuture<Long> zRemRangeByLex(byte[] key, byte[] min, byte[] max);

    JimFuture<ScanResult<ZSetTuple<byte[]>>> zScan(byte[] key, long cursor, ScanOptions options);

    /* hashes */
    JimFuture<Boolean> hSet(byte[] key, byte[] field, byte[] value);

    /**
     * Redis HSETNX writes only when the field is absent; as with hSet, true means the field was
     * newly created.
     */
    JimFuture<Boolean> hSetNX(byte[] key, byte[] field, byte[] value);

    JimFuture<byte[]> hGet(byte[] key, byte[] field);

    /**
     * Redis HMGET replies with one entry per requested field in the same order, nil for missing
     * fields.
     */
    JimFuture<List<byte[]>> hMGet(byte[] key, byte[]... fields);

    JimFuture<String> hMSet(byte[] key, Map<byte[], byte[]> hash);

    JimFuture<Long> hIncrBy(byte[] key, byte[] field, long delta);

    /**
     * A double delta selects this form, which returns the new value as Double.
     */
    JimFuture<Double> hIncrBy(byte[] key, byte[] field, double delta);

    JimFuture<Boolean> hExists(byte[] key, byte[] field);

    /**
     * Replies with how many of the given fields existed and were removed.
     */
    JimFuture<Long> hDel(byte[] key, byte[]... fields);

    JimFuture<Long> hLen(byte[] key);

    JimFuture<Set<byte[]>> hKeys(byte[] key);

    JimFuture<List<byte[]>> hVals(byte[] key);

    JimFuture<Map<byte[], byte[]>> hGetAll(byte[] key);

    /**
     * Each entry pairs a field with its value; cursors work as in sScan.
     */
    JimFuture<ScanResult<Map.Entry<byte[], byte[]>>> hScan(byte[] key, long cursor, ScanOptions options);

    /* HLL */
    JimFuture<Long> pfAdd(byte[] key, byte[]... values);

    /**
     * Redis PFCOUNT gives an approximate count of distinct values added with pfAdd.
     */
    JimFuture<Long> pfCount(byte[] key);


    /* sync command */
    /* ============string command, start========================= */
    JimFuture<Boolean> syncSet(byte[] key, byte[] value, int syncNum, long timeout);

    /**
     * Same as setRange with the position named start, followed by the syncNum and timeout pair.
     */
    JimFuture<Long> syncSetRange(byte[] key, byte[] value, long start, int syncNum, long timeout);

    JimFuture<Long> syncDel(byte[] key, int syncNum, long timeout);

    JimFuture<Boolean> syncExpire(byte[] key, long seconds, TimeUnit timeUnit, int syncNum, long timeout);

    JimFuture<Boolean> syncPExpire(byte[] key, long milliSeconds, TimeUnit timeUnit, int syncNum, long timeout);

    JimFuture<Boolean> syncExpireAt(byte[] key, Date timestamp, int syncNum, long timeout);

    JimFuture<Boolean> syncPExpireAt(byte[] key, Date timestamp, int syncNum, long timeout);

    JimFuture<byte[]> syncGetSet(byte[] key, byte[] value, int syncNum, long timeout);

    JimFuture<Boolean> syncSetNX(byte[] key, byte[] value, int syncNum, long timeout);

    /**
     * syncSetEx and syncPSetEx return Boolean where setEx and pSetEx return String.
     */
    JimFuture<Boolean> syncSetEx(byte[] key, byte[] value, long seconds, TimeUnit timeUnit, int syncNum, long timeout);

    JimFuture<Boolean> syncPSetEx(byte[] key, byte[] value, long milliSeconds, TimeUnit timeUnit, int syncNum, long timeout);

    JimFuture<Long> syncDecr(byte[] key, int syncNum, long timeout);

    JimFuture<Long> syncDecrBy(byte[] key, long delta, int syncNum, long timeout);

    JimFuture<Long> syncIncr(byte[] key, int syncNum, long timeout);

    JimFuture<Long> syncIncrBy(byte[] key, long delta, int syncNum, long timeout);

    /**
     * The argument type decides between the Long and Double replies, as with incrBy.
     */
    JimFuture<Double> syncIncrBy(byte[] key, double delta, int syncNum, long timeout);

    JimFuture<Long> syncAppend(byte[] key, byte[] value, int syncNum, long timeout);

    /* ============string command, end========================= */


    /* ============hash command, start========================= */
    JimFuture<Boolean> syncHSet(byte[] key, byte[] field, byte[] value, int syncNum, long timeout);

    JimFuture<Boolean> syncHSetNX(byte[] key, byte[] field, byte[] value, int syncNum, long timeout);

    /**
     * Returns Boolean where hMSet returns String.
     */
    JimFuture<Boolean> syncHMSet(byte[] key, Map<byte[], byte[]> hash, int syncNum, long timeout);

    /**
     * HINCRBY key field increment
     * @return integer-reply: the value at field after the increment operation.
     */
    JimFuture<Long> syncHIncrBy(byte[] key, byte[] field, long delta, int syncNum, long timeout);

    JimFuture<Double> syncHIncrBy(byte[] key, byte[] field, double delta, int syncNum, long timeout);

    /**
     * syncNum and timeout come before the fields, because the varargs parameter has to come last.
     */
    JimFuture<Long> syncHDel(byte[] key, int syncNum, long timeout, byte[]... fields);

    /* ============hash command, end========================= */

    /* ============list command, start========================= */

    JimFuture<Long> syncRPush(byte[] key, int syncNum, long timeout, byte[]... values);

    /**
     * The X form takes one value, so syncNum and timeout can follow it.
     */
    JimFuture<Long> syncRPushX(byte[] key, byte[] value, int syncNum, long timeout);

    JimFuture<Long> syncLPush(byte[] key, int syncNum, long timeout, byte[]... values);

    JimFuture<Long> syncLPushX(byte[] key, byte[] value, int syncNum, long timeout);

    JimFuture<Long> syncLInsert(byte[] key, Position where, byte[] pivot, byte[] value, int syncNum, long timeout);

    /**
     * Returns Boolean where lTrim returns String; syncLSet does the same for lSet.
     */
    JimFuture<Boolean> syncLTrim(byte[] key, long start, long end, int syncNum, long timeout);

    JimFuture<Boolean> syncLSet(byte[] key, long index, byte[] value, int syncNum, long timeout);

    /**
     * count keeps lRem's meaning: its sign selects head or tail, and 0 removes every match.
     */
    JimFuture<Long> syncLRem(byte[] key, long count, byte[] value, int syncNum, long timeout);

    JimFuture<byte[]> syncLPop(byte[] key, int syncNum, long timeout);

    JimFuture<byte[]> syncRPop(byte[] key, int syncNum, long timeout);

    /* ============list command, end========================= */

    /* ============set command, start========================= */

    JimFuture<Long> syncSAdd(byte[] key, int syncNum, long timeout, byte[]... members);

    JimFuture<Long> syncSRem(byte[] key, int syncNum, long timeout, byte[]... members);

    JimFuture<byte[]> syncSPop(byte[] key, int syncNum, long timeout);

    /* ============set command, end========================= */

    /* ============sorted set command, start========================= */
    JimFuture<Boolean> syncZAdd(byte[] key, double score, byte []member, int syncNum, long timeout);

    /**
     * Members come last for the same varargs reason as in syncHDel.
     */
    JimFuture<Long> syncZRem(byte[] key,  int syncNum, long timeout, byte[]... members);

    /**
     * Order is increment then member, as in zIncrBy.
     */
    JimFuture<Double> syncZIncrBy(byte[] key, double increment, byte[] member, int syncNum, long timeout);

    JimFuture<Long> syncZRemRange(byte[] key, long start, long end, int syncNum, long timeout);

    JimFuture<Long> syncZRemRangeByScore(byte[] key, double min, double max, int syncNum, long timeout);

    /* ============sorted set command, end========================= */

    /* ============key command, start========================= */
    JimFuture<Long> objectIdletime(byte[] key);
    /* ============key command, end========================= */

    /* ============set command, start========================= */
    JimFuture<Boolean> sMove(byte[] sourceKey, byte[] targetKey, byte[] member);

    /**
     * Redis SINTERSTORE overwrites targetKey with the intersection and replies with its size; the
     * union and difference store methods behave the same way.
     */
    JimFuture<Long> sInterStore(byte[] targetKey, byte[]... keys);

    JimFuture<Long> sUnionStore(byte[] targetKey, byte[]... keys);

    /**
     * In Redis a time to live of 0 means no expiry, and an existing targetKey makes the command
     * fail.
     */
    JimFuture<String> restore(byte[] targetKey, byte[] serializedValue, long timeToLive, TimeUnit unit);

    /**
     * Redis RPOPLPUSH moves the tail of srcKey to the head of dstKey atomically; with one key for
     * both it rotates the list.
     */
    JimFuture<byte[]> rPopLPush(byte[] srcKey, byte[] dstKey);

    JimFuture<Long> sDiffStore(byte[] targetKey, byte[]... keys);

    /* ============set command, end========================= */
}
