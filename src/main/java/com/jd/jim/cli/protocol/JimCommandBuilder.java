/*
 * Turns typed client calls into JimCommand objects. Each public method fills a fresh CommandArgs
 * through the codec, picks a new reply parser that fits the reply shape, and hands both to write,
 * read or sync. write builds the command with the shared userParam. read builds it the same way
 * and then marks it Read. sync appends the replica count and timeout and then delegates to write.
 * The builder holds only the two final fields set in the constructor, and every call makes new
 * argument and output objects, so commands built by one builder never share buffers or parsers.
 */
package com.jd.jim.cli.protocol;

import com.jd.jim.cli.TransactionResult;
import com.jd.jim.cli.UserParam;
import com.jd.jim.cli.serializer.JimCodec;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Builds the commands of the shard clients. Every argument is appended before the command is made,
 * because the command locks its arguments. The routing key is always the first key added, hash
 * fields are keys, and members, values and lex bounds are values. Reads are marked
 * {@link JimCommand.ReadOrWrite#Read}; everything else stays a write.
 *
 * @param <K> Key type.
 * @param <V> Value type.
 */
public class JimCommandBuilder<K, V> {

    /**
     * Passed unchanged into every command built here; the builder itself never reads it.
     */
    private final UserParam userParam;

    /**
     * Encodes keys and values into argument bytes and is handed to every output parser created
     * below.
     */
    private final JimCodec<K, V> codec;

    public JimCommandBuilder(UserParam userParam, JimCodec<K, V> codec) {
        this.userParam = userParam;
        this.codec = codec;
    }

    // ---------------------------------------------------------------- keys

    public JimCommand<K, V, Boolean> exists(K key) {
        // The single key is both the only argument and the routing key.
        return read(CommandType.EXISTS, new BooleanOutput<K, V>(codec), keyArgs(key));
    }

    public JimCommand<K, V, Long> del(K key) {
        // Marked as a write, with one key that also routes the command.
        return write(CommandType.DEL, new IntegerOutput<K, V>(codec), keyArgs(key));
    }

    public JimCommand<K, V, Long> del(K... keys) {
        // All keys travel in one DEL and only keys[0] is the routing key; an empty array sends DEL
        // with no arguments and leaves the first key null.
        return write(CommandType.DEL, new IntegerOutput<K, V>(codec), args().addKeys(keys));
    }

    public JimCommand<K, V, DataType> type(K key) {
        return read(CommandType.TYPE, new DataTypeOutput<K, V>(codec), keyArgs(key));
    }

    public JimCommand<K, V, Boolean> expire(K key, long timeout, TimeUnit unit) {
        // toSeconds truncates, so 1500 ms is sent as 1 and 999 ms as 0.
        return write(CommandType.EXPIRE, new BooleanOutput<K, V>(codec), keyArgs(key).add(unit.toSeconds(timeout)));
    }

    public JimCommand<K, V, Boolean> pExpire(K key, long timeout, TimeUnit unit) {
        // toMillis truncates finer units, e.g. 2500 microseconds become 2, and saturates at
        // Long.MAX_VALUE instead of overflowing.
        return write(CommandType.PEXPIRE, new BooleanOutput<K, V>(codec), keyArgs(key).add(unit.toMillis(timeout)));
    }

    public JimCommand<K, V, Boolean> expireAt(K key, Date date) {
        // Integer division drops the millisecond part: a time of 12345 ms is sent as 12 seconds.
        return write(CommandType.EXPIREAT, new BooleanOutput<K, V>(codec), keyArgs(key).add(date.getTime() / 1000));
    }

    public JimCommand<K, V, Boolean> pExpireAt(K key, Date date) {
        // The epoch time is sent as is, in milliseconds.
        return write(CommandType.PEXPIREAT, new BooleanOutput<K, V>(codec), keyArgs(key).add(date.getTime()));
    }

    public JimCommand<K, V, Boolean> persist(K key) {
        return write(CommandType.PERSIST, new BooleanOutput<K, V>(codec), keyArgs(key));
    }

    public JimCommand<K, V, Long> ttl(K key) {
        return read(CommandType.TTL, new IntegerOutput<K, V>(codec), keyArgs(key));
    }

    public JimCommand<K, V, Long> pTtl(K key) {
        return read(CommandType.PTTL, new IntegerOutput<K, V>(codec), keyArgs(key));
    }

    public JimCommand<K, V, List<V>> sort(K key) {
        // SORT with only the key and none of the sort options.
        return write(CommandType.SORT, new ValueListOutput<K, V>(codec), keyArgs(key));
    }

    public JimCommand<K, V, List<V>> sort(K key, SortParameters params) {
        CommandArgs<K, V> args = keyArgs(key);
        // Null params sends plain SORT key; otherwise params.build appends its options after the
        // key, before the command locks the arguments.
        if (params != null) {
            params.build(args);
        }
        return write(CommandType.SORT, new ValueListOutput<K, V>(codec), args);
    }

    public JimCommand<K, V, byte[]> dump(K key) {
        // The reply stays as raw bytes, so it can be handed unchanged to restore.
        return read(CommandType.DUMP, new ByteArrayOutput<K, V>(codec), keyArgs(key));
    }

    public JimCommand<K, V, String> restore(K key, long ttlMillis, byte[] serializedValue) {
        // The serialized value goes in through add(byte[]), bypassing the value codec, so bytes
        // returned by dump travel back exactly. ttlMillis is written as decimal text before it.
        return write(CommandType.RESTORE, new StatusOutput<K, V>(codec), keyArgs(key).add(ttlMillis).add(serializedValue));
    }

    /**
     * Keywords go through add(ProtocolKeyword), which never touches the first-key slot, so
     * IDLETIME can come first and the key added next still gets the slot.
     */
    public JimCommand<K, V, Long> objectIdletime(K key) {
        // The subcommand comes before the key, which is still the first key of the arguments.
        CommandArgs<K, V> args = args().add(CommandKeyword.IDLETIME).addKey(key);
        return read(CommandType.OBJECT, new IntegerOutput<K, V>(codec), args);
    }

    // ---------------------------------------------------------------- strings

    public JimCommand<K, V, V> get(K key) {
        // Routed as a read by the single key.
        return read(CommandType.GET, new ValueOutput<K, V>(codec), keyArgs(key));
    }

    public JimCommand<K, V, V> getSet(K key, V value) {
        // Built as a write because the old value is replaced; the new value goes through the value
        // codec.
        return write(CommandType.GETSET, new ValueOutput<K, V>(codec), keyArgs(key).addValue(value));
    }

    public JimCommand<K, V, List<V>> mGet(K... keys) {
        // One MGET routed by keys[0]; the reply list follows the order of the keys given.
        return read(CommandType.MGET, new ValueListOutput<K, V>(codec), args().addKeys(keys));
    }

    public JimCommand<K, V, String> set(K key, V value) {
        // Plain SET with no options.
        return write(CommandType.SET, new StatusOutput<K, V>(codec), keyArgs(key).addValue(value));
    }

    /**
     * SET key value NX when flag is true, XX when false. OK gives true and nil false.
     */
    public JimCommand<K, V, Boolean> set(K key, V value, boolean flag) {
        // flag true appends NX, so the value is written only when the key is absent; false appends
        // XX, so it is written only when the key exists.
        CommandArgs<K, V> args = keyArgs(key).addValue(value).add(flag ? CommandKeyword.NX : CommandKeyword.XX);
        return write(CommandType.SET, new BooleanOutput<K, V>(codec), args);
    }

    /**
     * SET key value PX millis NX|XX, with the flag as in {@link #set(Object, Object, boolean)}.
     */
    public JimCommand<K, V, Boolean> set(K key, V value, long timeout, TimeUnit unit, boolean flag) {
        // Wire order is key, value, PX, millis, then NX or XX; e.g. a 3 second timeout with flag
        // true gives key value PX 3000 NX.
        CommandArgs<K, V> args = keyArgs(key).addValue(value).add(CommandKeyword.PX).add(unit.toMillis(timeout))
                .add(flag ? CommandKeyword.NX : CommandKeyword.XX);
        return write(CommandType.SET, new BooleanOutput<K, V>(codec), args);
    }

    public JimCommand<K, V, Boolean> setNX(K key, V value) {
        // SETNX uses its own command type rather than SET with NX.
        return write(CommandType.SETNX, new BooleanOutput<K, V>(codec), keyArgs(key).addValue(value));
    }

    public JimCommand<K, V, String> setEx(K key, V value, long timeout, TimeUnit unit) {
        // SETEX takes the seconds before the value, so the order here is key, seconds, value; a
        // timeout under one second truncates to 0.
        CommandArgs<K, V> args = keyArgs(key).add(unit.toSeconds(timeout)).addValue(value);
        return write(CommandType.SETEX, new StatusOutput<K, V>(codec), args);
    }

    public JimCommand<K, V, String> pSetEx(K key, V value, long timeout, TimeUnit unit) {
        // Same order as setEx, but the time is in milliseconds.
        CommandArgs<K, V> args = keyArgs(key).add(unit.toMillis(timeout)).addValue(value);
        return write(CommandType.PSETEX, new StatusOutput<K, V>(codec), args);
    }

    public JimCommand<K, V, String> mSet(Map<K, V> map) {
        // Keys and values alternate in the map's iteration order, and the first entry iterated
        // supplies the routing key; an empty map sends MSET with no arguments.
        return write(CommandType.MSET, new StatusOutput<K, V>(codec), args().add(map));
    }

    public JimCommand<K, V, String> mSetString(Map<K, V> map) {
        // Produces exactly the same command as mSet.
        return mSet(map);
    }

    public JimCommand<K, V, Long> incr(K key) {
        return write(CommandType.INCR, new IntegerOutput<K, V>(codec), keyArgs(key));
    }

    public JimCommand<K, V, Long> incrBy(K key, long delta) {
        // The delta is written as decimal text, e.g. -7 becomes "-7".
        return write(CommandType.INCRBY, new IntegerOutput<K, V>(codec), keyArgs(key).add(delta));
    }

    public JimCommand<K, V, Double> incrBy(K key, double delta) {
        // The double overload maps to INCRBYFLOAT; the delta is written with Double.toString, e.g.
        // 0.1 becomes "0.1" and 1e20 becomes "1.0E20".
        return write(CommandType.INCRBYFLOAT, new DoubleOutput<K, V>(codec), keyArgs(key).add(delta));
    }

    public JimCommand<K, V, Long> decr(K key) {
        return write(CommandType.DECR, new IntegerOutput<K, V>(codec), keyArgs(key));
    }

    public JimCommand<K, V, Long> decrBy(K key, long delta) {
        // Same layout as incrBy: key, then the delta as text.
        return write(CommandType.DECRBY, new IntegerOutput<K, V>(codec), keyArgs(key).add(delta));
    }

    public JimCommand<K, V, Long> append(K key, V value) {
        // Marked as a write; the appended value goes through the value codec.
        return write(CommandType.APPEND, new IntegerOutput<K, V>(codec), keyArgs(key).addValue(value));
    }

    public JimCommand<K, V, V> getRange(K key, long start, long end) {
        // start and end are written in that order after the key.
        return read(CommandType.GETRANGE, new ValueOutput<K, V>(codec), keyArgs(key).add(start).add(end));
    }

    public JimCommand<K, V, Long> setRange(K key, V value, long offset) {
        // The offset comes before the value, as SETRANGE key offset value expects.
        return write(CommandType.SETRANGE, new IntegerOutput<K, V>(codec), keyArgs(key).add(offset).addValue(value));
    }

    public JimCommand<K, V, Boolean> getBit(K key, long offset) {
        // The offset is the only argument after the key.
        return read(CommandType.GETBIT, new BooleanOutput<K, V>(codec), keyArgs(key).add(offset));
    }

    public JimCommand<K, V, Boolean> setBit(K key, long offset, boolean value) {
        // The boolean is written as the number 1 or 0, the form SETBIT expects, never as the text
        // true or false.
        return write(CommandType.SETBIT, new BooleanOutput<K, V>(codec), keyArgs(key).add(offset).add(value ? 1L : 0L));
    }

    public JimCommand<K, V, Long> bitCount(K key) {
        // Counts over the whole value, with no range arguments.
        return read(CommandType.BITCOUNT, new IntegerOutput<K, V>(codec), keyArgs(key));
    }

    public JimCommand<K, V, Long> bitCount(K key, long start, long end) {
        // The range is added after the key, start first.
        return read(CommandType.BITCOUNT, new IntegerOutput<K, V>(codec), keyArgs(key).add(start).add(end));
    }

    public JimCommand<K, V, Long> strLen(K key) {
        // Routed as a read by the single key.
        return read(CommandType.STRLEN, new IntegerOutput<K, V>(codec), keyArgs(key));
    }

    // ---------------------------------------------------------------- object values

    public JimCommand<K, V, V> getObject(K key) {
        // Identical to get; any object encoding is left to the value codec.
        return get(key);
    }

    public JimCommand<K, V, String> setObject(K key, V value) {
        // Identical to set(key, value).
        return set(key, value);
    }

    // ---------------------------------------------------------------- HyperLogLog

    public JimCommand<K, V, Long> pfAdd(K key, V... values) {
        // Each value goes through addValue; with an empty array only the key is sent.
        return write(CommandType.PFADD, new IntegerOutput<K, V>(codec), keyArgs(key).addValues(values));
    }

    public JimCommand<K, V, Long> pfCount(K key) {
        // Only a single key is supported here.
        return read(CommandType.PFCOUNT, new IntegerOutput<K, V>(codec), keyArgs(key));
    }

    // ---------------------------------------------------------------- lists

    public JimCommand<K, V, Long> rPush(K key, V... values) {
        // Values are written in array order, and RPUSH appends each one in turn, so rPush(k, a, b)
        // leaves b at the tail.
        return write(CommandType.RPUSH, new IntegerOutput<K, V>(codec), keyArgs(key).addValues(values));
    }

    public JimCommand<K, V, Long> lPush(K key, V... values) {
        // LPUSH inserts each value at the head in turn, so lPush(k, a, b) leaves b first.
        return write(CommandType.LPUSH, new IntegerOutput<K, V>(codec), keyArgs(key).addValues(values));
    }

    public JimCommand<K, V, Long> rPushX(K key, V value) {
        // Takes exactly one value.
        return write(CommandType.RPUSHX, new IntegerOutput<K, V>(codec), keyArgs(key).addValue(value));
    }

    public JimCommand<K, V, Long> lPushX(K key, V value) {
        return write(CommandType.LPUSHX, new IntegerOutput<K, V>(codec), keyArgs(key).addValue(value));
    }

    public JimCommand<K, V, Long> lLen(K key) {
        // Routed as a read by the single key.
        return read(CommandType.LLEN, new IntegerOutput<K, V>(codec), keyArgs(key));
    }

    public JimCommand<K, V, List<V>> lRange(K key, long start, long end) {
        // start and end follow the key, as in getRange.
        return read(CommandType.LRANGE, new ValueListOutput<K, V>(codec), keyArgs(key).add(start).add(end));
    }

    public JimCommand<K, V, String> lTrim(K key, long start, long end) {
        // Same argument layout as lRange, but built as a write.
        return write(CommandType.LTRIM, new StatusOutput<K, V>(codec), keyArgs(key).add(start).add(end));
    }

    public JimCommand<K, V, V> lIndex(K key, long index) {
        // The index is written as decimal text after the key.
        return read(CommandType.LINDEX, new ValueOutput<K, V>(codec), keyArgs(key).add(index));
    }

    public JimCommand<K, V, Long> lInsert(K key, Position where, V pivot, V value) {
        // where.raw is written between the key and the pivot; the pivot and the value both go
        // through the value codec, so the pivot's bytes are matched against the stored elements.
        CommandArgs<K, V> args = keyArgs(key).add(where.raw).addValue(pivot).addValue(value);
        return write(CommandType.LINSERT, new IntegerOutput<K, V>(codec), args);
    }

    public JimCommand<K, V, String> lSet(K key, long index, V value) {
        // The index comes before the value.
        return write(CommandType.LSET, new StatusOutput<K, V>(codec), keyArgs(key).add(index).addValue(value));
    }

    public JimCommand<K, V, Long> lRem(K key, long count, V value) {
        // The count's sign picks the direction: positive scans from the head, negative from the
        // tail, and 0 removes every match.
        return write(CommandType.LREM, new IntegerOutput<K, V>(codec), keyArgs(key).add(count).addValue(value));
    }

    public JimCommand<K, V, V> lPop(K key) {
        // Built as a write because the element is removed.
        return write(CommandType.LPOP, new ValueOutput<K, V>(codec), keyArgs(key));
    }

    public JimCommand<K, V, V> rPop(K key) {
        // Built as a write for the same reason as lPop.
        return write(CommandType.RPOP, new ValueOutput<K, V>(codec), keyArgs(key));
    }

    public JimCommand<K, V, V> rPopLPush(K src, K dst) {
        // src is added first and routes the command; dst is carried only as an argument.
        return write(CommandType.RPOPLPUSH, new ValueOutput<K, V>(codec), args().addKey(src).addKey(dst));
    }

    // ---------------------------------------------------------------- sets

    public JimCommand<K, V, Long> sAdd(K key, V... members) {
        // Members go through the value codec after the key.
        return write(CommandType.SADD, new IntegerOutput<K, V>(codec), keyArgs(key).addValues(members));
    }

    public JimCommand<K, V, Long> sRem(K key, V... members) {
        // Same layout as sAdd, with the removal command type.
        return write(CommandType.SREM, new IntegerOutput<K, V>(codec), keyArgs(key).addValues(members));
    }

    public JimCommand<K, V, V> sPop(K key) {
        // Built as a write because the member is removed.
        return write(CommandType.SPOP, new ValueOutput<K, V>(codec), keyArgs(key));
    }

    public JimCommand<K, V, Long> sCard(K key) {
        // Routed as a read by the single key.
        return read(CommandType.SCARD, new IntegerOutput<K, V>(codec), keyArgs(key));
    }

    public JimCommand<K, V, Boolean> sIsMember(K key, V member) {
        // The member goes through the value codec before being sent.
        return read(CommandType.SISMEMBER, new BooleanOutput<K, V>(codec), keyArgs(key).addValue(member));
    }

    public JimCommand<K, V, Set<V>> sMembers(K key) {
        // The whole set comes back through a set-shaped output.
        return read(CommandType.SMEMBERS, new ValueSetOutput<K, V>(codec), keyArgs(key));
    }

    public JimCommand<K, V, V> sRandMember(K key) {
        // Without a count the reply is a single value.
        return read(CommandType.SRANDMEMBER, new ValueOutput<K, V>(codec), keyArgs(key));
    }

    public JimCommand<K, V, List<V>> sRandMember(K key, long count) {
        // With a count the reply goes into a list, not a set, because a negative count lets the
        // same member come back more than once.
        return read(CommandType.SRANDMEMBER, new ValueListOutput<K, V>(codec), keyArgs(key).add(count));
    }

    public JimCommand<K, V, Boolean> sMove(K src, K dst, V member) {
        // src routes the command; dst and the member follow as arguments.
        CommandArgs<K, V> args = args().addKey(src).addKey(dst).addValue(member);
        return write(CommandType.SMOVE, new BooleanOutput<K, V>(codec), args);
    }

    public JimCommand<K, V, Set<V>> sInter(K... keys) {
        // keys[0] routes the whole command.
        return read(CommandType.SINTER, new ValueSetOutput<K, V>(codec), args().addKeys(keys));
    }

    public JimCommand<K, V, Long> sInterStore(K dst, K... keys) {
        // dst is added first and routes the command; the source keys follow and do not change the
        // routing key.
        return write(CommandType.SINTERSTORE, new IntegerOutput<K, V>(codec), keyArgs(dst).addKeys(keys));
    }

    public JimCommand<K, V, Set<V>> sUnion(K... keys) {
        // keys[0] routes the whole command.
        return read(CommandType.SUNION, new ValueSetOutput<K, V>(codec), args().addKeys(keys));
    }

    public JimCommand<K, V, Long> sUnionStore(K dst, K... keys) {
        // Same layout as sInterStore: dst first, then the sources.
        return write(CommandType.SUNIONSTORE, new IntegerOutput<K, V>(codec), keyArgs(dst).addKeys(keys));
    }

    public JimCommand<K, V, Set<V>> sDiff(K... keys) {
        // keys[0] routes the whole command.
        return read(CommandType.SDIFF, new ValueSetOutput<K, V>(codec), args().addKeys(keys));
    }

    public JimCommand<K, V, Long> sDiffStore(K dst, K... keys) {
        // Same layout as sInterStore: dst first, then the sources.
        return write(CommandType.SDIFFSTORE, new IntegerOutput<K, V>(codec), keyArgs(dst).addKeys(keys));
    }

    // ---------------------------------------------------------------- sorted sets

    public JimCommand<K, V, Boolean> zAdd(K key, double score, V member) {
        // addScore puts the score before the member, as ZADD key score member needs; an infinite
        // score is written as +inf or -inf.
        CommandArgs<K, V> args = addScore(keyArgs(key), score).addValue(member);
        return write(CommandType.ZADD, new BooleanOutput<K, V>(codec), args);
    }

    /**
     * Pairs are written in the set's iteration order; an empty set sends ZADD with only the key.
     */
    public JimCommand<K, V, Long> zAdd(K key, Set<ZSetTuple<V>> tuples) {
        // Score before member for each pair.
        CommandArgs<K, V> args = keyArgs(key);
        for (ZSetTuple<V> tuple : tuples) {
            addScore(args, tuple.getScore()).addValue(tuple.getValue());
        }
        return write(CommandType.ZADD, new IntegerOutput<K, V>(codec), args);
    }

    public JimCommand<K, V, Long> zRem(K key, V... members) {
        // Members go through the value codec after the key.
        return write(CommandType.ZREM, new IntegerOutput<K, V>(codec), keyArgs(key).addValues(members));
    }

    public JimCommand<K, V, Double> zIncrBy(K key, double increment, V member) {
        // The increment is written like a score, so an infinite increment becomes +inf or -inf.
        CommandArgs<K, V> args = addScore(keyArgs(key), increment).addValue(member);
        return write(CommandType.ZINCRBY, new DoubleOutput<K, V>(codec), args);
    }

    public JimCommand<K, V, Long> zRank(K key, V member) {
        // The member goes through the value codec.
        return read(CommandType.ZRANK, new IntegerOutput<K, V>(codec), keyArgs(key).addValue(member));
    }

    public JimCommand<K, V, Long> zRevRank(K key, V member) {
        // Same layout as zRank, with the reverse command type.
        return read(CommandType.ZREVRANK, new IntegerOutput<K, V>(codec), keyArgs(key).addValue(member));
    }

    public JimCommand<K, V, Set<V>> zRange(K key, long start, long end) {
        // Without WITHSCORES the reply holds members only, parsed into a value set.
        return read(CommandType.ZRANGE, new ValueZSetOutput<K, V>(codec), keyArgs(key).add(start).add(end));
    }

    public JimCommand<K, V, Set<ZSetTuple<V>>> zRangeWithScores(K key, long start, long end) {
        // WITHSCORES after the range makes the reply alternate member and score, so a tuple parser
        // is used instead of the value set.
        CommandArgs<K, V> args = keyArgs(key).add(start).add(end).add(CommandKeyword.WITHSCORES);
        return read(CommandType.ZRANGE, new ZSetTupleSetOutput<K, V>(codec), args);
    }

    public JimCommand<K, V, Set<V>> zRangeByScore(K key, double min, double max) {
        // scoreRange writes key, min, max; e.g. min 1.5 and max positive infinity give key 1.5
        // +inf.
        return read(CommandType.ZRANGEBYSCORE, new ValueZSetOutput<K, V>(codec), scoreRange(key, min, max));
    }

    public JimCommand<K, V, Set<ZSetTuple<V>>> zRangeByScoreWithScores(K key, double min, double max) {
        // WITHSCORES follows the two scores.
        CommandArgs<K, V> args = scoreRange(key, min, max).add(CommandKeyword.WITHSCORES);
        return read(CommandType.ZRANGEBYSCORE, new ZSetTupleSetOutput<K, V>(codec), args);
    }

    public JimCommand<K, V, Set<V>> zRangeByScore(K key, double min, double max, long offset, long count) {
        // limit appends LIMIT offset count after the scores; e.g. offset 10 and count 5 append
        // LIMIT 10 5.
        CommandArgs<K, V> args = limit(scoreRange(key, min, max), offset, count);
        return read(CommandType.ZRANGEBYSCORE, new ValueZSetOutput<K, V>(codec), args);
    }

    public JimCommand<K, V, Set<ZSetTuple<V>>> zRangeByScoreWithScores(K key, double min, double max, long offset,
            long count) {
        // WITHSCORES is added first, giving key min max WITHSCORES LIMIT offset count.
        CommandArgs<K, V> args = limit(scoreRange(key, min, max).add(CommandKeyword.WITHSCORES), offset, count);
        return read(CommandType.ZRANGEBYSCORE, new ZSetTupleSetOutput<K, V>(codec), args);
    }

    public JimCommand<K, V, Set<V>> zRangeByLex(K key, V min, V max) {
        // Lex bounds go through the value codec and no prefix is added, so any bracket,
        // parenthesis, + or - bound marker must already be part of the value.
        CommandArgs<K, V> args = keyArgs(key).addValue(min).addValue(max);
        return read(CommandType.ZRANGEBYLEX, new ValueZSetOutput<K, V>(codec), args);
    }

    public JimCommand<K, V, Set<V>> zRangeByLex(K key, V min, V max, long offset, long count) {
        // Same bounds as above, followed by LIMIT offset count.
        CommandArgs<K, V> args = limit(keyArgs(key).addValue(min).addValue(max), offset, count);
        return read(CommandType.ZRANGEBYLEX, new ValueZSetOutput<K, V>(codec), args);
    }

    public JimCommand<K, V, Set<V>> zRevRange(K key, long start, long end) {
        // Rank range, written start then end.
        return read(CommandType.ZREVRANGE, new ValueZSetOutput<K, V>(codec), keyArgs(key).add(start).add(end));
    }

    public JimCommand<K, V, Set<ZSetTuple<V>>> zRevRangeWithScores(K key, long start, long end) {
        // WITHSCORES after the rank range, as in zRangeWithScores.
        CommandArgs<K, V> args = keyArgs(key).add(start).add(end).add(CommandKeyword.WITHSCORES);
        return read(CommandType.ZREVRANGE, new ZSetTupleSetOutput<K, V>(codec), args);
    }

    /*
     * The reverse score ranges take max before min and write them in that order.
     */

    public JimCommand<K, V, Set<V>> zRevRangeByScore(K key, double max, double min) {
        // max is passed as scoreRange's first number, so the wire order is key max min; e.g. max
        // 10 and min 0 send key 10.0 0.0.
        return read(CommandType.ZREVRANGEBYSCORE, new ValueZSetOutput<K, V>(codec), scoreRange(key, max, min));
    }

    public JimCommand<K, V, Set<ZSetTuple<V>>> zRevRangeByScoreWithScores(K key, double max, double min) {
        // key max min WITHSCORES.
        CommandArgs<K, V> args = scoreRange(key, max, min).add(CommandKeyword.WITHSCORES);
        return read(CommandType.ZREVRANGEBYSCORE, new ZSetTupleSetOutput<K, V>(codec), args);
    }

    public JimCommand<K, V, Set<V>> zRevRangeByScore(K key, double max, double min, long offset, long count) {
        // key max min LIMIT offset count.
        CommandArgs<K, V> args = limit(scoreRange(key, max, min), offset, count);
        return read(CommandType.ZREVRANGEBYSCORE, new ValueZSetOutput<K, V>(codec), args);
    }

    public JimCommand<K, V, Set<ZSetTuple<V>>> zRevRangeByScoreWithScores(K key, double max, double min, long offset,
            long count) {
        // key max min WITHSCORES LIMIT offset count.
        CommandArgs<K, V> args = limit(scoreRange(key, max, min).add(CommandKeyword.WITHSCORES), offset, count);
        return read(CommandType.ZREVRANGEBYSCORE, new ZSetTupleSetOutput<K, V>(codec), args);
    }

    public JimCommand<K, V, Long> zCount(K key, double min, double max) {
        // Same min-then-max layout as zRangeByScore.
        return read(CommandType.ZCOUNT, new IntegerOutput<K, V>(codec), scoreRange(key, min, max));
    }

    public JimCommand<K, V, Long> zCard(K key) {
        // Routed as a read by the single key.
        return read(CommandType.ZCARD, new IntegerOutput<K, V>(codec), keyArgs(key));
    }

    public JimCommand<K, V, Double> zScore(K key, V member) {
        // The score comes back through a double-typed output.
        return read(CommandType.ZSCORE, new DoubleOutput<K, V>(codec), keyArgs(key).addValue(member));
    }

    public JimCommand<K, V, Long> zRemRange(K key, long start, long end) {
        // Removes by rank: start and end are positions in the sorted set, not scores.
        return write(CommandType.ZREMRANGEBYRANK, new IntegerOutput<K, V>(codec), keyArgs(key).add(start).add(end));
    }

    public JimCommand<K, V, Long> zRemRangeByScore(K key, double min, double max) {
        // Scores are written min first, with infinities as +inf or -inf.
        return write(CommandType.ZREMRANGEBYSCORE, new IntegerOutput<K, V>(codec), scoreRange(key, min, max));
    }

    public JimCommand<K, V, Long> zRemRangeByLex(K key, V min, V max) {
        // Lex bounds are passed through the value codec unchanged, as in zRangeByLex.
        CommandArgs<K, V> args = keyArgs(key).addValue(min).addValue(max);
        return write(CommandType.ZREMRANGEBYLEX, new IntegerOutput<K, V>(codec), args);
    }

    // ---------------------------------------------------------------- hashes

    public JimCommand<K, V, Boolean> hSet(K key, K field, V value) {
        // The field is added with addKey and so uses the key codec; the hash key was added first,
        // so the field never becomes the routing key.
        return write(CommandType.HSET, new BooleanOutput<K, V>(codec), keyArgs(key).addKey(field).addValue(value));
    }

    public JimCommand<K, V, Boolean> hSetNX(K key, K field, V value) {
        // Same layout as hSet, with the command that sets the field only when it is absent.
        return write(CommandType.HSETNX, new BooleanOutput<K, V>(codec), keyArgs(key).addKey(field).addValue(value));
    }

    public JimCommand<K, V, V> hGet(K key, K field) {
        // The field is encoded with the key codec.
        return read(CommandType.HGET, new ValueOutput<K, V>(codec), keyArgs(key).addKey(field));
    }

    public JimCommand<K, V, List<V>> hMGet(K key, K... fields) {
        // All fields follow the hash key, and the reply list keeps their order.
        return read(CommandType.HMGET, new ValueListOutput<K, V>(codec), keyArgs(key).addKeys(fields));
    }

    public JimCommand<K, V, String> hMSet(K key, Map<K, V> hash) {
        // The map adds field, value pairs after the hash key, which already holds the first-key
        // slot, so no field changes routing; an empty map sends only the key.
        return write(CommandType.HMSET, new StatusOutput<K, V>(codec), keyArgs(key).add(hash));
    }

    public JimCommand<K, V, Long> hIncrBy(K key, K field, long delta) {
        // The delta is written as decimal text after the field.
        return write(CommandType.HINCRBY, new IntegerOutput<K, V>(codec), keyArgs(key).addKey(field).add(delta));
    }

    public JimCommand<K, V, Double> hIncrBy(K key, K field, double delta) {
        // The double overload maps to HINCRBYFLOAT, with the delta written by Double.toString.
        return write(CommandType.HINCRBYFLOAT, new DoubleOutput<K, V>(codec), keyArgs(key).addKey(field).add(delta));
    }

    public JimCommand<K, V, Boolean> hExists(K key, K field) {
        // The field is encoded with the key codec.
        return read(CommandType.HEXISTS, new BooleanOutput<K, V>(codec), keyArgs(key).addKey(field));
    }

    public JimCommand<K, V, Long> hDel(K key, K... fields) {
        // With an empty fields array only the hash key is sent.
        return write(CommandType.HDEL, new IntegerOutput<K, V>(codec), keyArgs(key).addKeys(fields));
    }

    public JimCommand<K, V, Long> hLen(K key) {
        // Routed as a read by the single key.
        return read(CommandType.HLEN, new IntegerOutput<K, V>(codec), keyArgs(key));
    }

    public JimCommand<K, V, Set<K>> hKeys(K key) {
        // Fields are decoded as keys, matching how they were encoded on the way in.
        return read(CommandType.HKEYS, new KeySetOutput<K, V>(codec), keyArgs(key));
    }

    public JimCommand<K, V, List<V>> hVals(K key) {
        // Values are decoded with the value codec into a list.
        return read(CommandType.HVALS, new ValueListOutput<K, V>(codec), keyArgs(key));
    }

    public JimCommand<K, V, Map<K, V>> hGetAll(K key) {
        // Field and value pairs are decoded into a map.
        return read(CommandType.HGETALL, new MapOutput<K, V>(codec), keyArgs(key));
    }

    // ---------------------------------------------------------------- scan

    /**
     * JIMSCAN bucket-cursor [COUNT n] [MATCH p]. The cursor text is not a key and routes nothing.
     */
    public JimCommand<K, V, KeyScanResult<V>> scan(K cursor, ScanOptions options) {
        // The cursor is encoded with the key codec but added through add(byte[]), not addKey, so
        // getFirstKey stays null for this command.
        CommandArgs<K, V> args = args().add(codec.encodeKey(cursor));
        // A null options falls back to ScanOptions.NONE, so build is always called on a non-null
        // object.
        options(options).build(args);
        return read(CommandType.JIMSCAN, new KeyScanResultOutput<K, V>(codec), args);
    }

    public JimCommand<K, V, ScanResult<V>> sScan(K key, long cursor, ScanOptions options) {
        // Here the cursor is a number written after the key, which routes the command; whatever
        // the options add comes last.
        CommandArgs<K, V> args = keyArgs(key).add(cursor);
        options(options).build(args);
        return write(CommandType.SSCAN, new ScanResultOutput<K, V>(codec), args);
    }

    public JimCommand<K, V, ScanResult<Map.Entry<K, V>>> hScan(K key, long cursor, ScanOptions options) {
        // Same layout as sScan; the reply pairs are field and value entries.
        CommandArgs<K, V> args = keyArgs(key).add(cursor);
        options(options).build(args);
        return write(CommandType.HSCAN, new MapScanOutput<K, V>(codec), args);
    }

    public JimCommand<K, V, ScanResult<ZSetTuple<V>>> zScan(K key, long cursor, ScanOptions options) {
        // Same layout as sScan; the reply pairs are member and score tuples.
        CommandArgs<K, V> args = keyArgs(key).add(cursor);
        options(options).build(args);
        return write(CommandType.ZSCAN, new ScoredValueScanOutput<K, V>(codec), args);
    }

    // ---------------------------------------------------------------- scripting

    public JimCommand<K, V, String> scriptLoad(String script) {
        // SCRIPT LOAD has no key, so the command has no first key; the script text is sent as
        // UTF-8.
        return write(CommandType.SCRIPT, new StatusOutput<K, V>(codec), args().add(CommandKeyword.LOAD).add(script));
    }

    /**
     * EVALSHA sha numkeys key... arg...; the output follows the script's output type, and a
     * read-only script is routed as a read.
     */
    @SuppressWarnings("unchecked")
    public JimCommand<K, V, Object> evalsha(String sha, ScriptOutputType type, K[] keys, boolean readOnly, V[] args) {
        // numkeys is keys.length, written before the keys so the server can tell keys from args,
        // and keys[0] routes the command; an empty keys array sends 0 and leaves no routing key.
        CommandArgs<K, V> commandArgs = args().add(sha).add(keys.length).addKeys(keys).addValues(args);
        CommandOutput<K, V, ?> output;
        // A null type throws NullPointerException here; any type not listed falls through to
        // ValueOutput.
        switch (type) {
            case BOOLEAN:
                output = new BooleanOutput<K, V>(codec);
                break;
            case INTEGER:
                output = new IntegerOutput<K, V>(codec);
                break;
            case STATUS:
                output = new StatusOutput<K, V>(codec);
                break;
            case MULTI:
                output = new NestedMultiOutput<K, V>(codec);
                break;
            default:
                output = new ValueOutput<K, V>(codec);
        }
        // The unchecked cast lets outputs with different result types share one return type;
        // callers get an Object and must cast it to match the type they asked for.
        CommandOutput<K, V, Object> objectOutput = (CommandOutput<K, V, Object>) output;
        // readOnly only decides whether the command is marked Read; the arguments are the same
        // either way.
        return readOnly ? read(CommandType.EVALSHA, objectOutput, commandArgs)
                : write(CommandType.EVALSHA, objectOutput, commandArgs);
    }

    // ---------------------------------------------------------------- replicated writes

    public JimCommand<K, V, Boolean> syncSet(K key, V value, int syncNum, long syncTimeout) {
        // Sent as key value syncNum syncTimeout, e.g. syncNum 2 and syncTimeout 500 append 2 500;
        // syncNum also goes to the output.
        return sync(CommandType.SYNCSET, new SyncOkToBooleanOutput<K, V>(codec, syncNum), keyArgs(key).addValue(value),
                syncNum, syncTimeout);
    }

    public JimCommand<K, V, Long> syncSetRange(K key, V value, long offset, int syncNum, long syncTimeout) {
        // The offset comes before the value, as in setRange, and the sync pair comes after both.
        return sync(CommandType.SYNCSETRANGE, new SyncIntegerOutput<K, V>(codec, syncNum),
                keyArgs(key).add(offset).addValue(value), syncNum, syncTimeout);
    }

    public JimCommand<K, V, Long> syncDel(K key, int syncNum, long syncTimeout) {
        // Only the key precedes the sync pair.
        return sync(CommandType.SYNCDEL, new SyncIntegerOutput<K, V>(codec, syncNum), keyArgs(key), syncNum,
                syncTimeout);
    }

    public JimCommand<K, V, Boolean> syncExpire(K key, long timeout, TimeUnit unit, int syncNum, long syncTimeout) {
        // The timeout is truncated to whole seconds, as in expire.
        return sync(CommandType.SYNCEXPIRE, new SyncIntegerToBooleanOutput<K, V>(codec, syncNum),
                keyArgs(key).add(unit.toSeconds(timeout)), syncNum, syncTimeout);
    }

    public JimCommand<K, V, Boolean> syncPExpire(K key, long timeout, TimeUnit unit, int syncNum, long syncTimeout) {
        // The timeout is truncated to milliseconds, as in pExpire.
        return sync(CommandType.SYNCPEXPIRE, new SyncIntegerToBooleanOutput<K, V>(codec, syncNum),
                keyArgs(key).add(unit.toMillis(timeout)), syncNum, syncTimeout);
    }

    public JimCommand<K, V, Boolean> syncExpireAt(K key, Date date, int syncNum, long syncTimeout) {
        // The date is divided down to whole seconds, as in expireAt.
        return sync(CommandType.SYNCEXPIREAT, new SyncIntegerToBooleanOutput<K, V>(codec, syncNum),
                keyArgs(key).add(date.getTime() / 1000), syncNum, syncTimeout);
    }

    public JimCommand<K, V, Boolean> syncPExpireAt(K key, Date date, int syncNum, long syncTimeout) {
        // The date is sent in milliseconds, as in pExpireAt.
        return sync(CommandType.SYNCPEXPIREAT, new SyncIntegerToBooleanOutput<K, V>(codec, syncNum),
                keyArgs(key).add(date.getTime()), syncNum, syncTimeout);
    }

    public JimCommand<K, V, V> syncGetSet(K key, V value, int syncNum, long syncTimeout) {
        // The old value comes back through a value output that also receives syncNum.
        return sync(CommandType.SYNCGETSET, new SyncValueOutput<K, V>(codec, syncNum), keyArgs(key).addValue(value),
                syncNum, syncTimeout);
    }

    public JimCommand<K, V, Boolean> syncSetNX(K key, V value, int syncNum, long syncTimeout) {
        // Same arguments as syncSet, but with an integer-to-boolean output instead of the
        // OK-to-boolean one.
        return sync(CommandType.SYNCSETNX, new SyncIntegerToBooleanOutput<K, V>(codec, syncNum),
                keyArgs(key).addValue(value), syncNum, syncTimeout);
    }

    public JimCommand<K, V, Boolean> syncSetEx(K key, V value, long timeout, TimeUnit unit, int syncNum,
            long syncTimeout) {
        // Seconds come before the value, as in setEx.
        return sync(CommandType.SYNCSETEX, new SyncOkToBooleanOutput<K, V>(codec, syncNum),
                keyArgs(key).add(unit.toSeconds(timeout)).addValue(value), syncNum, syncTimeout);
    }

    public JimCommand<K, V, Boolean> syncPSetEx(K key, V value, long timeout, TimeUnit unit, int syncNum,
            long syncTimeout) {
        // Milliseconds come before the value, as in pSetEx.
        return sync(CommandType.SYNCPSETEX, new SyncOkToBooleanOutput<K, V>(codec, syncNum),
                keyArgs(key).add(unit.toMillis(timeout)).addValue(value), syncNum, syncTimeout);
    }

    public JimCommand<K, V, Long> syncDecr(K key, int syncNum, long syncTimeout) {
        // Only the key precedes the sync pair.
        return sync(CommandType.SYNCDECR, new SyncIntegerOutput<K, V>(codec, syncNum), keyArgs(key), syncNum,
                syncTimeout);
    }

    public JimCommand<K, V, Long> syncDecrBy(K key, long delta, int syncNum, long syncTimeout) {
        // The delta follows the key.
        return sync(CommandType.SYNCDECRBY, new SyncIntegerOutput<K, V>(codec, syncNum), keyArgs(key).add(delta),
                syncNum, syncTimeout);
    }

    public JimCommand<K, V, Long> syncIncr(K key, int syncNum, long syncTimeout) {
        // Only the key precedes the sync pair.
        return sync(CommandType.SYNCINCR, new SyncIntegerOutput<K, V>(codec, syncNum), keyArgs(key), syncNum,
                syncTimeout);
    }

    public JimCommand<K, V, Long> syncIncrBy(K key, long delta, int syncNum, long syncTimeout) {
        // The delta follows the key as decimal text.
        return sync(CommandType.SYNCINCRBY, new SyncIntegerOutput<K, V>(codec, syncNum), keyArgs(key).add(delta),
                syncNum, syncTimeout);
    }

    public JimCommand<K, V, Double> syncIncrBy(K key, double delta, int syncNum, long syncTimeout) {
        // The double delta is written by Double.toString.
        return sync(CommandType.SYNCINCRBYFLOAT, new SyncDoubleOutput<K, V>(codec, syncNum), keyArgs(key).add(delta),
                syncNum, syncTimeout);
    }

    public JimCommand<K, V, Long> syncAppend(K key, V value, int syncNum, long syncTimeout) {
        // The value goes through the value codec.
        return sync(CommandType.SYNCAPPEND, new SyncIntegerOutput<K, V>(codec, syncNum), keyArgs(key).addValue(value),
                syncNum, syncTimeout);
    }

    public JimCommand<K, V, Boolean> syncHSet(K key, K field, V value, int syncNum, long syncTimeout) {
        // The field uses the key codec and never routes the command, as in hSet.
        return sync(CommandType.SYNCHSET, new SyncIntegerToBooleanOutput<K, V>(codec, syncNum),
                keyArgs(key).addKey(field).addValue(value), syncNum, syncTimeout);
    }

    public JimCommand<K, V, Boolean> syncHSetNX(K key, K field, V value, int syncNum, long syncTimeout) {
        // Same layout as syncHSet.
        return sync(CommandType.SYNCHSETNX, new SyncIntegerToBooleanOutput<K, V>(codec, syncNum),
                keyArgs(key).addKey(field).addValue(value), syncNum, syncTimeout);
    }

    public JimCommand<K, V, Boolean> syncHMSet(K key, Map<K, V> hash, int syncNum, long syncTimeout) {
        // Field and value pairs follow the hash key in the map's iteration order.
        return sync(CommandType.SYNCHMSET, new SyncOkToBooleanOutput<K, V>(codec, syncNum), keyArgs(key).add(hash),
                syncNum, syncTimeout);
    }

    public JimCommand<K, V, Long> syncHIncrBy(K key, K field, long delta, int syncNum, long syncTimeout) {
        // The field uses the key codec and the delta follows it.
        return sync(CommandType.SYNCHINCRBY, new SyncIntegerOutput<K, V>(codec, syncNum),
                keyArgs(key).addKey(field).add(delta), syncNum, syncTimeout);
    }

    public JimCommand<K, V, Double> syncHIncrBy(K key, K field, double delta, int syncNum, long syncTimeout) {
        // The double delta is written by Double.toString.
        return sync(CommandType.SYNCHINCRBYFLOAT, new SyncDoubleOutput<K, V>(codec, syncNum),
                keyArgs(key).addKey(field).add(delta), syncNum, syncTimeout);
    }

    public JimCommand<K, V, Long> syncHDel(K key, int syncNum, long syncTimeout, K... fields) {
        // A Java varargs parameter must come last, so syncNum and syncTimeout come before the
        // fields in the signature, yet on the wire they still follow the fields.
        return sync(CommandType.SYNCHDEL, new SyncIntegerOutput<K, V>(codec, syncNum), keyArgs(key).addKeys(fields),
                syncNum, syncTimeout);
    }

    public JimCommand<K, V, Long> syncRPush(K key, int syncNum, long syncTimeout, V... values) {
        // As with syncHDel, the sync pair is sent after the values despite its place in the
        // signature.
        return sync(CommandType.SYNCRPUSH, new SyncIntegerOutput<K, V>(codec, syncNum),
                keyArgs(key).addValues(values), syncNum, syncTimeout);
    }

    public JimCommand<K, V, Long> syncRPushX(K key, V value, int syncNum, long syncTimeout) {
        // One value, then the sync pair.
        return sync(CommandType.SYNCRPUSHX, new SyncIntegerOutput<K, V>(codec, syncNum), keyArgs(key).addValue(value),
                syncNum, syncTimeout);
    }

    public JimCommand<K, V, Long> syncLPush(K key, int syncNum, long syncTimeout, V... values) {
        // As with syncHDel, the sync pair is sent after the values despite its place in the
        // signature.
        return sync(CommandType.SYNCLPUSH, new SyncIntegerOutput<K, V>(codec, syncNum),
                keyArgs(key).addValues(values), syncNum, syncTimeout);
    }

    public JimCommand<K, V, Long> syncLPushX(K key, V value, int syncNum, long syncTimeout) {
        // One value, then the sync pair.
        return sync(CommandType.SYNCLPUSHX, new SyncIntegerOutput<K, V>(codec, syncNum), keyArgs(key).addValue(value),
                syncNum, syncTimeout);
    }

    public JimCommand<K, V, Long> syncLInsert(K key, Position where, V pivot, V value, int syncNum, long syncTimeout) {
        // key, where.raw, pivot, value, then the sync pair.
        return sync(CommandType.SYNCLINSERT, new SyncIntegerOutput<K, V>(codec, syncNum),
                keyArgs(key).add(where.raw).addValue(pivot).addValue(value), syncNum, syncTimeout);
    }

    public JimCommand<K, V, Boolean> syncLTrim(K key, long start, long end, int syncNum, long syncTimeout) {
        // start and end come before the sync pair.
        return sync(CommandType.SYNCLTRIM, new SyncOkToBooleanOutput<K, V>(codec, syncNum),
                keyArgs(key).add(start).add(end), syncNum, syncTimeout);
    }

    public JimCommand<K, V, Boolean> syncLSet(K key, long index, V value, int syncNum, long syncTimeout) {
        // The index comes before the value.
        return sync(CommandType.SYNCLSET, new SyncOkToBooleanOutput<K, V>(codec, syncNum),
                keyArgs(key).add(index).addValue(value), syncNum, syncTimeout);
    }

    public JimCommand<K, V, Long> syncLRem(K key, long count, V value, int syncNum, long syncTimeout) {
        // The count comes before the value, as in lRem.
        return sync(CommandType.SYNCLREM, new SyncIntegerOutput<K, V>(codec, syncNum),
                keyArgs(key).add(count).addValue(value), syncNum, syncTimeout);
    }

    public JimCommand<K, V, V> syncLPop(K key, int syncNum, long syncTimeout) {
        // The removed value comes back through a value output given syncNum.
        return sync(CommandType.SYNCLPOP, new SyncValueOutput<K, V>(codec, syncNum), keyArgs(key), syncNum,
                syncTimeout);
    }

    public JimCommand<K, V, V> syncRPop(K key, int syncNum, long syncTimeout) {
        // Same as syncLPop, taking from the tail.
        return sync(CommandType.SYNCRPOP, new SyncValueOutput<K, V>(codec, syncNum), keyArgs(key), syncNum,
                syncTimeout);
    }

    public JimCommand<K, V, Long> syncSAdd(K key, int syncNum, long syncTimeout, V... members) {
        // Members precede the sync pair on the wire.
        return sync(CommandType.SYNCSADD, new SyncIntegerOutput<K, V>(codec, syncNum),
                keyArgs(key).addValues(members), syncNum, syncTimeout);
    }

    public JimCommand<K, V, Long> syncSRem(K key, int syncNum, long syncTimeout, V... members) {
        // Members precede the sync pair on the wire.
        return sync(CommandType.SYNCSREM, new SyncIntegerOutput<K, V>(codec, syncNum),
                keyArgs(key).addValues(members), syncNum, syncTimeout);
    }

    public JimCommand<K, V, V> syncSPop(K key, int syncNum, long syncTimeout) {
        // Only the key precedes the sync pair.
        return sync(CommandType.SYNCSPOP, new SyncValueOutput<K, V>(codec, syncNum), keyArgs(key), syncNum,
                syncTimeout);
    }

    public JimCommand<K, V, Boolean> syncZAdd(K key, double score, V member, int syncNum, long syncTimeout) {
        // addScore writes the score before the member, with infinities as +inf or -inf.
        return sync(CommandType.SYNCZADD, new SyncIntegerToBooleanOutput<K, V>(codec, syncNum),
                addScore(keyArgs(key), score).addValue(member), syncNum, syncTimeout);
    }

    public JimCommand<K, V, Long> syncZRem(K key, int syncNum, long syncTimeout, V... members) {
        // Members precede the sync pair on the wire.
        return sync(CommandType.SYNCZREM, new SyncIntegerOutput<K, V>(codec, syncNum),
                keyArgs(key).addValues(members), syncNum, syncTimeout);
    }

    public JimCommand<K, V, Double> syncZIncrBy(K key, double increment, V member, int syncNum, long syncTimeout) {
        // The increment is written like a score before the member.
        return sync(CommandType.SYNCZINCRBY, new SyncDoubleOutput<K, V>(codec, syncNum),
                addScore(keyArgs(key), increment).addValue(member), syncNum, syncTimeout);
    }

    public JimCommand<K, V, Long> syncZRemRange(K key, long start, long end, int syncNum, long syncTimeout) {
        // Removes by rank, as in zRemRange.
        return sync(CommandType.SYNCZREMRANGEBYRANK, new SyncIntegerOutput<K, V>(codec, syncNum),
                keyArgs(key).add(start).add(end), syncNum, syncTimeout);
    }

    public JimCommand<K, V, Long> syncZRemRangeByScore(K key, double min, double max, int syncNum, long syncTimeout) {
        // Sent as key min max syncNum syncTimeout.
        return sync(CommandType.SYNCZREMRANGEBYSCORE, new SyncIntegerOutput<K, V>(codec, syncNum),
                scoreRange(key, min, max), syncNum, syncTimeout);
    }

    // ---------------------------------------------------------------- connection and transactions

    public JimCommand<K, V, String> auth(byte[] password) {
        // The password bytes are added raw, bypassing the codec; there is no key, so nothing
        // routes the command.
        return write(CommandType.AUTH, new StatusOutput<K, V>(codec), args().add(password));
    }

    public JimCommand<K, V, String> ping() {
        // No arguments, so count() is 0 and only the command name is sent.
        return write(CommandType.PING, new StatusOutput<K, V>(codec), args());
    }

    public JimCommand<K, V, String> multi() {
        // No arguments and no routing key.
        return write(CommandType.MULTI, new StatusOutput<K, V>(codec), args());
    }

    public JimCommand<K, V, TransactionResult> exec() {
        // The EXEC reply is parsed into a TransactionResult by MultiOutput.
        return write(CommandType.EXEC, new MultiOutput<K, V>(codec), args());
    }

    public JimCommand<K, V, String> discard() {
        // No arguments and no routing key.
        return write(CommandType.DISCARD, new StatusOutput<K, V>(codec), args());
    }

    public JimCommand<K, V, String> watch(K... keys) {
        // keys[0] is the routing key for the whole WATCH.
        return write(CommandType.WATCH, new StatusOutput<K, V>(codec), args().addKeys(keys));
    }

    public JimCommand<K, V, String> unWatch() {
        // No arguments and no routing key.
        return write(CommandType.UNWATCH, new StatusOutput<K, V>(codec), args());
    }

    // ---------------------------------------------------------------- raw command

    /**
     * Any command type with one leading key; the further arguments are values.
     */
    public JimCommand<K, V, Object> sendCommand(CommandType type, K key, V... values) {
        // Always built through write, whatever the type; the key routes the command and every
        // further argument goes through the value codec.
        return write(type, new ObjectOutput<K, V>(codec), keyArgs(key).addValues(values));
    }

    // ---------------------------------------------------------------- helpers

    private CommandArgs<K, V> args() {
        // A new instance on each call, so no two commands share an argument buffer.
        return new CommandArgs<K, V>(codec);
    }

    private CommandArgs<K, V> keyArgs(K key) {
        // The key takes the first-key slot, so anything added later cannot change the routing.
        return new CommandArgs<K, V>(codec).addKey(key);
    }

    private CommandArgs<K, V> scoreRange(K key, double from, double to) {
        // from and to are written in the order given, which is what lets the reverse methods send
        // max first.
        CommandArgs<K, V> args = keyArgs(key);
        addScore(args, from);
        return addScore(args, to);
    }

    private CommandArgs<K, V> limit(CommandArgs<K, V> args, long offset, long count) {
        // Appends exactly three arguments: LIMIT, offset, count.
        return args.add(CommandKeyword.LIMIT).add(offset).add(count);
    }

    /**
     * Infinite scores are written as +inf and -inf, which the server understands.
     */
    private CommandArgs<K, V> addScore(CommandArgs<K, V> args, double score) {
        // add(double) would write Infinity or -Infinity; these branches write +inf and -inf
        // instead. NaN fails both tests and is written as NaN.
        if (score == Double.POSITIVE_INFINITY) {
            return args.add("+inf");
        }
        if (score == Double.NEGATIVE_INFINITY) {
            return args.add("-inf");
        }
        return args.add(score);
    }

    private ScanOptions options(ScanOptions options) {
        // Lets callers pass null instead of ScanOptions.NONE.
        return options == null ? ScanOptions.NONE : options;
    }

    private <T> JimCommand<K, V, T> write(CommandType type, CommandOutput<K, V, T> output, CommandArgs<K, V> args) {
        // Nothing may be added to args after this call, since the command takes the arguments as
        // they stand.
        return new JimCommand<K, V, T>(userParam, type, output, args);
    }

    private <T> JimCommand<K, V, T> read(CommandType type, CommandOutput<K, V, T> output, CommandArgs<K, V> args) {
        // Same construction as write, with the Read mark set on the next line before the command
        // is returned.
        JimCommand<K, V, T> command = new JimCommand<K, V, T>(userParam, type, output, args);
        command.setReadOrWrite(JimCommand.ReadOrWrite.Read);
        return command;
    }

    /**
     * SYNC&lt;BASE&gt;: the base command's arguments, then syncNum and syncTimeout (ms).
     */
    private <T> JimCommand<K, V, T> sync(CommandType type, CommandOutput<K, V, T> output, CommandArgs<K, V> args,
            int syncNum, long syncTimeout) {
        // The sync pair is always the last two arguments; e.g. syncIncrBy with key k, delta 5,
        // syncNum 2 and timeout 100 sends k 5 2 100.
        return write(type, output, args.add(syncNum).add(syncTimeout));
    }
}
