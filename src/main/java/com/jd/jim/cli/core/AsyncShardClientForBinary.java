/*
 * Exposes the AsyncCommandsForBinary command set for one Shard, with raw byte arrays as keys,
 * values, fields and members, and returns each reply as a JimFuture. Nearly every method takes the
 * same path: the inherited commandBuilder turns the arguments into a command object, and the
 * inherited asyncExecute dispatches it and supplies the future that is returned. The class keeps
 * no state of its own. The shard, context, connection supplier, flush mode, transaction flag and
 * pool manager all live in BaseShardClient, and getJimCodec pairs that context with a
 * ByteArrayCodec. Two methods differ: the indexed innerMGet goes through executeReadOneway, and
 * restore converts its time-to-live before the command is built.
 */
package com.jd.jim.cli.core;

import com.jd.jim.cli.JimFuture;
import com.jd.jim.cli.command.AsyncCommandsForBinary;
import com.jd.jim.cli.protocol.DataType;
import com.jd.jim.cli.protocol.Position;
import com.jd.jim.cli.protocol.ScanOptions;
import com.jd.jim.cli.protocol.ScanResult;
import com.jd.jim.cli.protocol.SortParameters;
import com.jd.jim.cli.protocol.ZSetTuple;
import com.jd.jim.cli.serializer.ByteArrayCodec;
import com.jd.jim.cli.serializer.JimCodec;
import com.jd.jim.cli.topology.Shard;
import com.jd.jim.cli.util.TimeoutUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Both type parameters of BaseShardClient are byte[], so every key, value, field and member
 * parameter below is typed byte[]. This class passes them to commandBuilder without any conversion
 * of its own.
 */
public class AsyncShardClientForBinary extends BaseShardClient<byte[], byte[]> implements AsyncCommandsForBinary {
    /**
     * Hands all six arguments to BaseShardClient in the same order and stores nothing itself.
     * autoFlush is a boxed Boolean, so a null value reaches the base class unchanged and is not
     * checked here.
     */
    public AsyncShardClientForBinary(Shard shard, JimContext context,
        ConnectionSupplier connectionSupplier, Boolean autoFlush, boolean isTransaction,
        ConnectionPoolManager connectionPoolManager) {
        super(shard, context, connectionSupplier, autoFlush, isTransaction, connectionPoolManager);
    }

    /**
     * Supplies the byte-array codec for this client. A new ByteArrayCodec is built from the
     * inherited context on each call rather than cached, so repeated callers receive distinct
     * codec instances.
     */
    @Override
    protected JimCodec<byte[], byte[]> getJimCodec() {
        return new ByteArrayCodec(context);
    }

    /* ----------------------------- 关于key的操作命令 ------------------------------- */

    public JimFuture<List<byte[]>> innerMGet(byte[]... keys) {
        // Builds one mGet command from all the keys and dispatches it through asyncExecute. It
        // carries no @Override, so it is a public entry point outside the interface. An empty keys
        // array is passed to the builder as is, with no check here.
        return asyncExecute(commandBuilder.mGet(keys));
    }

    public JimFuture<List<byte[]>> innerMGet(int begin, byte[]... keys) {
        // Builds the same mGet command as the overload above but routes it through
        // executeReadOneway, passing false and the caller's begin value. What begin selects and
        // what the false flag controls are decided in the base class, not here.
        return executeReadOneway(commandBuilder.mGet(keys), false, begin);
    }

    /**
     * @see ByteArrayCommandsForKey#exists(byte[])
     */
    @Override public JimFuture<Boolean> exists(byte[] key) {
        // Single-key existence check. The key array goes to commandBuilder by reference and is not
        // copied here, so a caller should not mutate it before the command is built.
        return asyncExecute(commandBuilder.exists(key));
    }

    /**
     * @see ByteArrayCommandsForKey#del(byte[])
     */
    @Override public JimFuture<Long> del(byte[] key) {
        // Deletes one key only; multi-key variants are not offered by this class. The Long in the
        // future is whatever the del command built by commandBuilder reports.
        return asyncExecute(commandBuilder.del(key));
    }

    /**
     * @see ByteArrayCommandsForKey#type(byte[])
     */
    @Override public JimFuture<DataType> type(byte[] key) {
        return asyncExecute(commandBuilder.type(key));
    }

    /**
     * @see ByteArrayCommandsForKey#expire(byte[], long, TimeUnit)
     */
    @Override public JimFuture<Boolean> expire(byte[] key, long timeout, TimeUnit unit) {
        // timeout and unit are forwarded as a pair, so any unit conversion happens inside
        // commandBuilder. Contrast restore near the end of the class, which converts to
        // milliseconds itself before building.
        return asyncExecute(commandBuilder.expire(key, timeout, unit));
    }

    /**
     * @see ByteArrayCommandsForKey#pExpire(byte[], long, TimeUnit)
     */
    @Override public JimFuture<Boolean> pExpire(byte[] key, long timeout, TimeUnit unit) {
        // Same shape as expire with the same timeout and unit pair. The difference between the two
        // lies only in which builder method produces the command.
        return asyncExecute(commandBuilder.pExpire(key, timeout, unit));
    }

    /**
     * @see ByteArrayCommandsForKey#expireAt(byte[], Date)
     */
    @Override public JimFuture<Boolean> expireAt(byte[] key, Date date) {
        // The Date is passed through unchanged. A null date is not rejected in this method, so any
        // check has to come from commandBuilder.
        return asyncExecute(commandBuilder.expireAt(key, date));
    }

    /**
     * @see ByteArrayCommandsForKey#pExpireAt(byte[], Date)
     */
    @Override public JimFuture<Boolean> pExpireAt(byte[] key, Date date) {
        return asyncExecute(commandBuilder.pExpireAt(key, date));
    }

    /**
     * @see ByteArrayCommandsForKey#persist(byte[])
     */
    @Override public JimFuture<Boolean> persist(byte[] key) {
        return asyncExecute(commandBuilder.persist(key));
    }

    /**
     * @see ByteArrayCommandsForKey#ttl(byte[])
     */
    @Override public JimFuture<Long> ttl(byte[] key) {
        return asyncExecute(commandBuilder.ttl(key));
    }

    /**
     * @see ByteArrayCommandsForKey#pTtl(byte[])
     */
    @Override public JimFuture<Long> pTtl(byte[] key) {
        return asyncExecute(commandBuilder.pTtl(key));
    }

    /**
     * @see ByteArrayCommandsForKey#sort(byte[])
     */
    @Override public JimFuture<List<byte[]>> sort(byte[] key) {
        // Sorts with no parameters. The overload below adds a SortParameters object, and both
        // return a List rather than a Set, so the element order of the reply is kept.
        return asyncExecute(commandBuilder.sort(key));
    }

    /**
     * @see ByteArrayCommandsForKey#sort(byte[], SortParameters)
     */
    @Override public JimFuture<List<byte[]>> sort(byte[] key, SortParameters params) {
        // params is forwarded untouched. Passing null here is not guarded against in this class.
        return asyncExecute(commandBuilder.sort(key, params));
    }

    /**
     * @see ByteArrayCommandsForKey#dump(byte[])
     */
    @Override public JimFuture<byte[]> dump(byte[] key) {
        // Returns the serialized form of a key as raw bytes. That byte array is the input that
        // restore below expects as serializedValue.
        return asyncExecute(commandBuilder.dump(key));
    }

    @Override
    public JimFuture<byte[]> get(byte[] key) {
        // Carries no @see tag, unlike its neighbours, but follows the same
        // builder-then-asyncExecute path as the rest of the string commands.
        return asyncExecute(commandBuilder.get(key));
    }

    /**
     * @see ByteArrayCommandsForString#getSet(byte[], byte[])
     */
    @Override public JimFuture<byte[]> getSet(byte[] key, byte[] value) {
        return asyncExecute(commandBuilder.getSet(key, value));
    }

    /**
     * @see ByteArrayCommandsForString#set(byte[], byte[])
     */
    @Override public JimFuture<String> set(byte[] key, byte[] value) {
        // The plain two-argument set yields a String future, while the overloads below that take
        // exist yield Boolean. The future's type follows whichever builder method is called.
        return asyncExecute(commandBuilder.set(key, value));
    }

    /**
     * @see ByteArrayCommandsForString#set(byte[], byte[], boolean)
     */
    @Override public JimFuture<Boolean> set(byte[] key, byte[] value, boolean exist) {
        // The exist flag is forwarded untouched. Its meaning, and how it changes the reply, are
        // fixed by commandBuilder.set.
        return asyncExecute(commandBuilder.set(key, value, exist));
    }

    /**
     * @see ByteArrayCommandsForString#set(byte[], byte[], long, TimeUnit, boolean)
     */
    @Override public JimFuture<Boolean> set(byte[] key, byte[] value, long timeout, TimeUnit unit, boolean exist) {
        // Adds an expiry to the conditional set. The five arguments keep the same order in the
        // builder call: key, value, timeout, unit, exist.
        return asyncExecute(commandBuilder.set(key, value, timeout, unit, exist));
    }

    /**
     * @see ByteArrayCommandsForString#setNX(byte[], byte[])
     */
    @Override public JimFuture<Boolean> setNX(byte[] key, byte[] value) {
        // Returns Boolean, like the conditional set overloads, rather than the String of the plain
        // two-argument set.
        return asyncExecute(commandBuilder.setNX(key, value));
    }

    /**
     * @see ByteArrayCommandsForString#setEx(byte[], byte[], long, TimeUnit)
     */
    @Override public JimFuture<String> setEx(byte[] key, byte[] value, long timeout, TimeUnit unit) {
        // Despite taking an expiry, this yields a String future. The sync variant later in the
        // class returns Boolean for the same inputs.
        return asyncExecute(commandBuilder.setEx(key, value, timeout, unit));
    }

    /**
     * @see ByteArrayCommandsForString#pSetEx(byte[], byte[], long, TimeUnit)
     */
    @Override public JimFuture<String> pSetEx(byte[] key, byte[] value, long timeout, TimeUnit unit) {
        return asyncExecute(commandBuilder.pSetEx(key, value, timeout, unit));
    }

    /**
     * @see ByteArrayCommandsForString#incr(byte[])
     */
    @Override public JimFuture<Long> incr(byte[] key) {
        // No delta parameter. Compare incrBy below, where the delta's type picks the overload.
        return asyncExecute(commandBuilder.incr(key));
    }

    /**
     * @see ByteArrayCommandsForString#incrBy(byte[], long)
     */
    @Override public JimFuture<Long> incrBy(byte[] key, long delta) {
        // Java picks this overload for a long delta and the one below for a double. For example,
        // incrBy(k, 5) widens the int literal to long and returns a Long future, while incrBy(k,
        // 5.0) returns a Double future.
        return asyncExecute(commandBuilder.incrBy(key, delta));
    }

    /**
     * @see ByteArrayCommandsForString#incrBy(byte[], double)
     */
    @Override public JimFuture<Double> incrBy(byte[] key, double delta) {
        return asyncExecute(commandBuilder.incrBy(key, delta));
    }

    /**
     * @see ByteArrayCommandsForString#decr(byte[])
     */
    @Override public JimFuture<Long> decr(byte[] key) {
        // Mirror of incr. decrBy below takes a long delta only, with no double overload.
        return asyncExecute(commandBuilder.decr(key));
    }

    /**
     * @see ByteArrayCommandsForString#decrBy(byte[], long)
     */
    @Override public JimFuture<Long> decrBy(byte[] key, long delta) {
        return asyncExecute(commandBuilder.decrBy(key, delta));
    }

    /**
     * @see ByteArrayCommandsForString#append(byte[], byte[])
     */
    @Override public JimFuture<Long> append(byte[] key, byte[] value) {
        // The Long in the future comes from the append command as built by commandBuilder. This
        // method adds nothing to it.
        return asyncExecute(commandBuilder.append(key, value));
    }

    /**
     * @see ByteArrayCommandsForString#getRange(byte[], long, long)
     */
    @Override public JimFuture<byte[]> getRange(byte[] key, long begin, long end) {
        // begin and end are forwarded as given. Negative or reversed bounds are not checked in
        // this method.
        return asyncExecute(commandBuilder.getRange(key, begin, end));
    }

    /**
     * @see ByteArrayCommandsForString#setRange(byte[], byte[], long)
     */
    @Override public JimFuture<Long> setRange(byte[] key, byte[] value, long offset) {
        // The signature order is key, value, offset, and the builder call keeps that order. The
        // sync variant syncSetRange follows the same order.
        return asyncExecute(commandBuilder.setRange(key, value, offset));
    }

    /**
     * @see ByteArrayCommandsForString#getBit(byte[], long)
     */
    @Override public JimFuture<Boolean> getBit(byte[] key, long offset) {
        return asyncExecute(commandBuilder.getBit(key, offset));
    }

    /**
     * @see ByteArrayCommandsForString#setBit(byte[], long, boolean)
     */
    @Override public JimFuture<Boolean> setBit(byte[] key, long offset, boolean value) {
        // The bit to write is passed as a boolean rather than a number. The future reports a
        // Boolean as built by commandBuilder.setBit.
        return asyncExecute(commandBuilder.setBit(key, offset, value));
    }

    /**
     * @see ByteArrayCommandsForString#bitCount(byte[])
     */
    @Override public JimFuture<Long> bitCount(byte[] key) {
        return asyncExecute(commandBuilder.bitCount(key));
    }

    /**
     * @see ByteArrayCommandsForString#bitCount(byte[], long, long)
     */
    @Override public JimFuture<Long> bitCount(byte[] key, long begin, long end) {
        // Range form of bitCount. begin and end are longs forwarded without validation, as with
        // getRange.
        return asyncExecute(commandBuilder.bitCount(key, begin, end));
    }

    /**
     * @see ByteArrayCommandsForString#strLen(byte[])
     */
    @Override public JimFuture<Long> strLen(byte[] key) {
        return asyncExecute(commandBuilder.strLen(key));
    }

    /* ----------------------------- 基于内置数据类型List的命令 ------------------------------- */

    /**
     * @see ByteArrayCommandsForList#rPush(byte[], byte[]...)
     */
    @Override public JimFuture<Long> rPush(byte[] key, byte[]... values) {
        // values is varargs, so rPush(k) with no values hands an empty array to the builder.
        // Nothing in this method rejects that case.
        return asyncExecute(commandBuilder.rPush(key, values));
    }

    /**
     * @see ByteArrayCommandsForList#lPush(byte[], byte[]...)
     */
    @Override public JimFuture<Long> lPush(byte[] key, byte[]... values) {
        // Same varargs handling as rPush. The builder receives the whole values array in one call.
        return asyncExecute(commandBuilder.lPush(key, values));
    }

    /**
     * @see ByteArrayCommandsForList#rPushX(byte[], byte[])
     */
    @Override public JimFuture<Long> rPushX(byte[] key, byte[] value) {
        // Unlike rPush, this form takes exactly one value and no varargs.
        return asyncExecute(commandBuilder.rPushX(key, value));
    }

    /**
     * @see ByteArrayCommandsForList#lPushX(byte[], byte[])
     */
    @Override public JimFuture<Long> lPushX(byte[] key, byte[] value) {
        return asyncExecute(commandBuilder.lPushX(key, value));
    }

    /**
     * @see ByteArrayCommandsForList#lLen(byte[])
     */
    @Override public JimFuture<Long> lLen(byte[] key) {
        return asyncExecute(commandBuilder.lLen(key));
    }

    /**
     * @see ByteArrayCommandsForList#lRange(byte[], long, long)
     */
    @Override public JimFuture<List<byte[]>> lRange(byte[] key, long begin, long end) {
        // Returns a List, so order and repeats in the reply are representable. The zRange family
        // uses Set instead.
        return asyncExecute(commandBuilder.lRange(key, begin, end));
    }

    /**
     * @see ByteArrayCommandsForList#lTrim(byte[], long, long)
     */
    @Override public JimFuture<String> lTrim(byte[] key, long begin, long end) {
        // Yields a String future. syncLTrim further down yields Boolean for the same range.
        return asyncExecute(commandBuilder.lTrim(key, begin, end));
    }

    /**
     * @see ByteArrayCommandsForList#lIndex(byte[], long)
     */
    @Override public JimFuture<byte[]> lIndex(byte[] key, long index) {
        return asyncExecute(commandBuilder.lIndex(key, index));
    }

    /**
     * @see ByteArrayCommandsForList#lInsert(byte[], Position, byte[], byte[])
     */
    @Override public JimFuture<Long> lInsert(byte[] key, Position where, byte[] pivot, byte[] value) {
        // where is a Position value chosen by the caller. pivot and value are both raw bytes, so
        // swapping them at a call site still compiles.
        return asyncExecute(commandBuilder.lInsert(key, where, pivot, value));
    }

    /**
     * @see ByteArrayCommandsForList#lSet(byte[], long, byte[])
     */
    @Override public JimFuture<String> lSet(byte[] key, long index, byte[] value) {
        return asyncExecute(commandBuilder.lSet(key, index, value));
    }

    /**
     * @see ByteArrayCommandsForList#lRem(byte[], long, byte[])
     */
    @Override public JimFuture<Long> lRem(byte[] key, long count, byte[] value) {
        // count is a long forwarded as is. A zero or negative count is not special-cased here.
        return asyncExecute(commandBuilder.lRem(key, count, value));
    }

    /**
     * @see ByteArrayCommandsForList#lPop(byte[])
     */
    @Override public JimFuture<byte[]> lPop(byte[] key) {
        return asyncExecute(commandBuilder.lPop(key));
    }

    @Override public JimFuture<byte[]> rPop(byte[] key) {
        // Mirror of lPop, differing only in the builder method it calls.
        return asyncExecute(commandBuilder.rPop(key));
    }

    @Override public JimFuture<Long> sAdd(byte[] key, byte[]... values) {
        // Varargs values. An empty array is passed through without a check, as with rPush.
        return asyncExecute(commandBuilder.sAdd(key, values));
    }

    @Override public JimFuture<Long> sRem(byte[] key, byte[]... values) {
        return asyncExecute(commandBuilder.sRem(key, values));
    }

    @Override public JimFuture<byte[]> sPop(byte[] key) {
        return asyncExecute(commandBuilder.sPop(key));
    }

    @Override public JimFuture<Long> sCard(byte[] key) {
        return asyncExecute(commandBuilder.sCard(key));
    }

    @Override public JimFuture<Boolean> sIsMember(byte[] key, byte[] value) {
        return asyncExecute(commandBuilder.sIsMember(key, value));
    }

    /**
     * The future holds a Set of byte[]. Java arrays do not override equals or hashCode, so a
     * contains call with a fresh array of equal bytes may miss a member unless the set
     * implementation compares contents.
     */
    @Override public JimFuture<Set<byte[]>> sMembers(byte[] key) {
        return asyncExecute(commandBuilder.sMembers(key));
    }

    /**
     * @see ByteArrayCommandsForList#sRandMember(byte[])
     */
    @Override public JimFuture<byte[]> sRandMember(byte[] key) {
        return asyncExecute(commandBuilder.sRandMember(key));
    }

    /**
     * @see ByteArrayCommandsForList#sRandMember(byte[], long)
     */
    @Override public JimFuture<List<byte[]>> sRandMember(byte[] key, long count) {
        // With a count, the reply is a List instead of a Set. Repeated members can therefore
        // appear as separate elements.
        return asyncExecute(commandBuilder.sRandMember(key, count));
    }

    /**
     * @see ByteArrayCommandsForList#sScan(byte[], long, ScanOptions)
     */
    @Override public JimFuture<ScanResult<byte[]>> sScan(byte[] key, long cursor, ScanOptions options) {
        // cursor and options are forwarded as given. A null options argument is not checked in
        // this method.
        return asyncExecute(commandBuilder.sScan(key, cursor, options));
    }


    /* ----------------------------- 基于内置数据类型ZSet的命令 ------------------------------- */

    /**
     * @see ByteArrayCommandsForZSet#zAdd(byte[], double, byte[])
     */
    @Override public JimFuture<Boolean> zAdd(byte[] key, double score, byte[] value) {
        // The single-member zAdd yields Boolean, while the tuple-set overload below yields Long.
        return asyncExecute(commandBuilder.zAdd(key, score, value));
    }

    /**
     * @see ByteArrayCommandsForZSet#zAdd(byte[], Set)
     */
    @Override public JimFuture<Long> zAdd(byte[] key, Set<ZSetTuple<byte[]>> scoresAndValues) {
        // Members arrive as ZSetTuple entries inside a Set. Two tuples holding equal bytes in
        // different arrays may both be present, because arrays compare by identity.
        return asyncExecute(commandBuilder.zAdd(key, scoresAndValues));
    }

    /**
     * @see ByteArrayCommandsForZSet#zRem(byte[], byte[]...)
     */
    @Override public JimFuture<Long> zRem(byte[] key, byte[]... values) {
        return asyncExecute(commandBuilder.zRem(key, values));
    }

    /**
     * @see ByteArrayCommandsForZSet#zIncrBy(byte[], double, byte[])
     */
    @Override public JimFuture<Double> zIncrBy(byte[] key, double increment, byte[] value) {
        return asyncExecute(commandBuilder.zIncrBy(key, increment, value));
    }

    /**
     * @see ByteArrayCommandsForZSet#zRank(byte[], byte[])
     */
    @Override public JimFuture<Long> zRank(byte[] key, byte[] value) {
        return asyncExecute(commandBuilder.zRank(key, value));
    }

    /**
     * @see ByteArrayCommandsForZSet#zRevRank(byte[], byte[])
     */
    @Override public JimFuture<Long> zRevRank(byte[] key, byte[] value) {
        return asyncExecute(commandBuilder.zRevRank(key, value));
    }

    /**
     * @see ByteArrayCommandsForZSet#zRange(byte[], long, long)
     */
    @Override public JimFuture<Set<byte[]>> zRange(byte[] key, long begin, long end) {
        // Returns a Set of byte[]. The same array-identity caution as sMembers applies when
        // searching it.
        return asyncExecute(commandBuilder.zRange(key, begin, end));
    }

    /**
     * @see ByteArrayCommandsForZSet#zRangeWithScores(byte[], long, long)
     */
    @Override public JimFuture<Set<ZSetTuple<byte[]>>> zRangeWithScores(byte[] key, long begin, long end) {
        return asyncExecute(commandBuilder.zRangeWithScores(key, begin, end));
    }

    /**
     * @see ByteArrayCommandsForZSet#zRangeByScore(byte[], double, double)
     */
    @Override public JimFuture<Set<byte[]>> zRangeByScore(byte[] key, double min, double max) {
        // Bounds are min then max here. The zRevRangeByScore methods below take max then min.
        return asyncExecute(commandBuilder.zRangeByScore(key, min, max));
    }

    /**
     * @see ByteArrayCommandsForZSet#zRangeByScoreWithScores(byte[], double, double)
     */
    @Override public JimFuture<Set<ZSetTuple<byte[]>>> zRangeByScoreWithScores(byte[] key, double min, double max) {
        return asyncExecute(commandBuilder.zRangeByScoreWithScores(key, min, max));
    }

    /**
     * @see ByteArrayCommandsForZSet#zRangeByScore(byte[], double, double, long, long)
     */
    @Override public JimFuture<Set<byte[]>> zRangeByScore(byte[] key, double min, double max, long offset, long count) {
        // offset and count are appended after the score bounds and forwarded unchanged.
        return asyncExecute(commandBuilder.zRangeByScore(key, min, max, offset, count));
    }

    /**
     * @see ByteArrayCommandsForZSet#zRangeByScoreWithScores(byte[], double, double, long, long)
     */
    @Override public JimFuture<Set<ZSetTuple<byte[]>>> zRangeByScoreWithScores(byte[] key, double min, double max,
        long offset, long count) {
        return asyncExecute(commandBuilder.zRangeByScoreWithScores(key, min, max, offset, count));
    }

    /**
     * @see ByteArrayCommandsForZSet#zRangeByLex(byte[], byte[], byte[])
     */
    @Override public JimFuture<Set<byte[]>> zRangeByLex(byte[] key, byte[] min, byte[] max) {
        // Lexical bounds are byte arrays, not doubles, and are passed through without inspection.
        return asyncExecute(commandBuilder.zRangeByLex(key, min, max));
    }

    /**
     * @see ByteArrayCommandsForZSet#zRangeByLex(byte[], byte[], byte[], long, long)
     */
    @Override public JimFuture<Set<byte[]>> zRangeByLex(byte[] key, byte[] min, byte[] max, long offset, long count) {
        return asyncExecute(commandBuilder.zRangeByLex(key, min, max, offset, count));
    }

    /**
     * @see ByteArrayCommandsForZSet#zRevRange(byte[], long, long)
     */
    @Override public JimFuture<Set<byte[]>> zRevRange(byte[] key, long begin, long end) {
        return asyncExecute(commandBuilder.zRevRange(key, begin, end));
    }

    /**
     * @see ByteArrayCommandsForZSet#zRevRangeWithScores(byte[], long, long)
     */
    @Override public JimFuture<Set<ZSetTuple<byte[]>>> zRevRangeWithScores(byte[] key, long begin, long end) {
        return asyncExecute(commandBuilder.zRevRangeWithScores(key, begin, end));
    }

    /**
     * @see ByteArrayCommandsForZSet#zRevRangeByScore(byte[], double, double)
     */
    @Override public JimFuture<Set<byte[]>> zRevRangeByScore(byte[] key, double max, double min) {
        // Parameters arrive as max then min and are forwarded in that order, the reverse of
        // zRangeByScore. Swapping them at a call site compiles silently because both are double.
        return asyncExecute(commandBuilder.zRevRangeByScore(key, max, min));
    }

    /**
     * @see ByteArrayCommandsForZSet#zRevRangeByScoreWithScores(byte[], double, double)
     */
    @Override public JimFuture<Set<ZSetTuple<byte[]>>> zRevRangeByScoreWithScores(byte[] key, double max, double min) {
        return asyncExecute(commandBuilder.zRevRangeByScoreWithScores(key, max, min));
    }

    /**
     * @see ByteArrayCommandsForZSet#zRevRangeByScore(byte[], double, double, long, long)
     */
    @Override
    public JimFuture<Set<byte[]>> zRevRangeByScore(byte[] key, double max, double min, long offset, long count) {
        // Same max-before-min order as above, followed by offset and count.
        return asyncExecute(commandBuilder.zRevRangeByScore(key, max, min, offset, count));
    }

    /**
     * @see ByteArrayCommandsForZSet#zRevRangeByScoreWithScores(byte[], double, double, long, long)
     */
    @Override public JimFuture<Set<ZSetTuple<byte[]>>> zRevRangeByScoreWithScores(byte[] key, double max, double min,
        long offset, long count) {
        return asyncExecute(commandBuilder.zRevRangeByScoreWithScores(key, max, min, offset, count));
    }


    /**
     * @see ByteArrayCommandsForZSet#zCount(byte[], double, double)
     */
    @Override public JimFuture<Long> zCount(byte[] key, double min, double max) {
        // Here min precedes max, as in zRangeByScore.
        return asyncExecute(commandBuilder.zCount(key, min, max));
    }

    /**
     * @see ByteArrayCommandsForZSet#zCard(byte[])
     */
    @Override public JimFuture<Long> zCard(byte[] key) {
        return asyncExecute(commandBuilder.zCard(key));
    }

    /**
     * @see ByteArrayCommandsForZSet#zScore(byte[], byte[])
     */
    @Override public JimFuture<Double> zScore(byte[] key, byte[] value) {
        return asyncExecute(commandBuilder.zScore(key, value));
    }

    /**
     * @see ByteArrayCommandsForZSet#zRemRange(byte[], long, long)
     */
    @Override public JimFuture<Long> zRemRange(byte[] key, long begin, long end) {
        // Removes by position using long bounds. The next method removes by score using double
        // bounds.
        return asyncExecute(commandBuilder.zRemRange(key, begin, end));
    }

    /**
     * @see ByteArrayCommandsForZSet#zRemRangeByScore(byte[], double, double)
     */
    @Override public JimFuture<Long> zRemRangeByScore(byte[] key, double min, double max) {
        return asyncExecute(commandBuilder.zRemRangeByScore(key, min, max));
    }

    /**
     * @see ByteArrayCommandsForZSet#zRemRangeByLex(byte[], byte[], byte[])
     */
    @Override public JimFuture<Long> zRemRangeByLex(byte[] key, byte[] min, byte[] max) {
        // Lexical removal with byte[] bounds, paired with zRangeByLex above.
        return asyncExecute(commandBuilder.zRemRangeByLex(key, min, max));
    }

    @Override public JimFuture<ScanResult<ZSetTuple<byte[]>>> zScan(byte[] key, long cursor, ScanOptions options) {
        // The scan result carries ZSetTuple items, so each entry holds a score alongside its
        // member.
        return asyncExecute(commandBuilder.zScan(key, cursor, options));
    }

    /* ----------------------------- 基于内置数据类型哈希的命令 ------------------------------- */

    /**
     * @see ByteArrayCommandsForHash#hSet(byte[], byte[], byte[])
     */
    @Override public JimFuture<Boolean> hSet(byte[] key, byte[] field, byte[] value) {
        // field and value are both byte[], so transposing them compiles. Order matters in the
        // builder call.
        return asyncExecute(commandBuilder.hSet(key, field, value));
    }

    /**
     * @see ByteArrayCommandsForHash#hSetNX(byte[], byte[], byte[])
     */
    @Override public JimFuture<Boolean> hSetNX(byte[] key, byte[] field, byte[] value) {
        return asyncExecute(commandBuilder.hSetNX(key, field, value));
    }

    /**
     * @see ByteArrayCommandsForHash#hGet(byte[], byte[])
     */
    @Override public JimFuture<byte[]> hGet(byte[] key, byte[] field) {
        return asyncExecute(commandBuilder.hGet(key, field));
    }

    /**
     * @see ByteArrayCommandsForHash#hMGet(byte[], byte[]...)
     */
    @Override public JimFuture<List<byte[]>> hMGet(byte[] key, byte[]... fields) {
        // fields is varargs, and an empty array reaches the builder unchecked.
        return asyncExecute(commandBuilder.hMGet(key, fields));
    }

    /**
     * @see ByteArrayCommandsForHash#hMSet(byte[], Map)
     */
    @Override public JimFuture<String> hMSet(byte[] key, Map<byte[], byte[]> hashes) {
        // The map's byte[] keys compare by identity in hash-based maps, so two fields with equal
        // bytes can sit in the map as separate entries. Yields String, while syncHMSet yields
        // Boolean.
        return asyncExecute(commandBuilder.hMSet(key, hashes));
    }

    /**
     * @see ByteArrayCommandsForHash#hIncrBy(byte[], byte[], long)
     */
    @Override public JimFuture<Long> hIncrBy(byte[] key, byte[] field, long delta) {
        // As with incrBy, a long delta selects this Long overload and a double delta selects the
        // Double one below.
        return asyncExecute(commandBuilder.hIncrBy(key, field, delta));
    }

    /**
     * @see ByteArrayCommandsForHash#hIncrBy(byte[], byte[], double)
     */
    @Override public JimFuture<Double> hIncrBy(byte[] key, byte[] field, double delta) {
        return asyncExecute(commandBuilder.hIncrBy(key, field, delta));
    }

    /**
     * @see ByteArrayCommandsForHash#hExists(byte[], byte[])
     */
    @Override public JimFuture<Boolean> hExists(byte[] key, byte[] field) {
        return asyncExecute(commandBuilder.hExists(key, field));
    }

    /**
     * @see ByteArrayCommandsForHash#hDel(byte[], byte[]...)
     */
    @Override public JimFuture<Long> hDel(byte[] key, byte[]... fields) {
        // Varargs fields. syncHDel below moves fields to the end of its parameter list after the
        // sync arguments.
        return asyncExecute(commandBuilder.hDel(key, fields));
    }

    /**
     * @see ByteArrayCommandsForHash#hLen(byte[])
     */
    @Override public JimFuture<Long> hLen(byte[] key) {
        return asyncExecute(commandBuilder.hLen(key));
    }

    /**
     * @see ByteArrayCommandsForHash#hKeys(byte[])
     */
    @Override public JimFuture<Set<byte[]>> hKeys(byte[] key) {
        return asyncExecute(commandBuilder.hKeys(key));
    }

    /**
     * @see ByteArrayCommandsForHash#hVals(byte[])
     */
    @Override public JimFuture<List<byte[]>> hVals(byte[] key) {
        return asyncExecute(commandBuilder.hVals(key));
    }

    /**
     * @see ByteArrayCommandsForHash#hGetAll(byte[])
     */
    @Override public JimFuture<Map<byte[], byte[]>> hGetAll(byte[] key) {
        // The returned map has byte[] keys, so a lookup with a new array of equal bytes may not
        // find an entry in a hash-based map.
        return asyncExecute(commandBuilder.hGetAll(key));
    }

    @Override public JimFuture<ScanResult<Map.Entry<byte[], byte[]>>> hScan(byte[] key, long cursor,
        ScanOptions options) {
        // Each scanned item is a Map.Entry pairing a field with its value.
        return asyncExecute(commandBuilder.hScan(key, cursor, options));
    }


    /* ----------------------------- 基于内置数据类型HyperLogLog的命令 ------------------------------- */

    /**
     * @see ByteArrayCommandsForHyperLogLog#pfAdd(byte[], byte[]...)
     */
    @Override public JimFuture<Long> pfAdd(byte[] key, byte[]... values) {
        // values is varargs and is forwarded as one array.
        return asyncExecute(commandBuilder.pfAdd(key, values));
    }

    /**
     * @see ByteArrayCommandsForHyperLogLog#pfCount(byte[])
     */
    @Override public JimFuture<Long> pfCount(byte[] key) {
        return asyncExecute(commandBuilder.pfCount(key));
    }


    /* ----------------------------- 同步命令 ------------------------------- */

    /**
     * @see ByteArrayCommandsForString#syncSet(byte[], byte[], int, long)
     */
    @Override public JimFuture<Boolean> syncSet(byte[] key, byte[] value, int syncNum, long syncTimeout) {
        // Takes the same key and value as set plus syncNum and syncTimeout as the last two
        // arguments. Both are passed unchanged, and their meaning is fixed by commandBuilder.
        return asyncExecute(commandBuilder.syncSet(key, value, syncNum, syncTimeout));
    }

    /**
     * @see ByteArrayCommandsForString#syncSetRange(byte[], byte[], long, int, long)
     */
    @Override public JimFuture<Long> syncSetRange(byte[] key, byte[] value, long offset, int syncNum, long syncTimeout) {
        // Keeps setRange's key, value, offset order and appends the two sync arguments.
        return asyncExecute(commandBuilder.syncSetRange(key, value, offset, syncNum, syncTimeout));
    }

    /**
     * @see ByteArrayCommandsForKey#syncDel(byte[], int, long)
     */
    @Override public JimFuture<Long> syncDel(byte[] key, int syncNum, long syncTimeout) {
        // Single-key delete with the sync pair appended. The reply type matches del.
        return asyncExecute(commandBuilder.syncDel(key, syncNum, syncTimeout));
    }

    /**
     * @see ByteArrayCommandsForKey#syncExpire(byte[], long, TimeUnit, int, long)
     */
    @Override public JimFuture<Boolean> syncExpire(byte[] key, long timeout, TimeUnit unit, int syncNum,
        long syncTimeout) {
        // Keeps expire's timeout and unit and adds the sync pair. Unit handling is left to the
        // builder.
        return asyncExecute(commandBuilder.syncExpire(key, timeout, unit, syncNum, syncTimeout));
    }

    /**
     * @see ByteArrayCommandsForKey#syncPExpire(byte[], long, TimeUnit, int, long)
     */
    @Override public JimFuture<Boolean> syncPExpire(byte[] key, long timeout, TimeUnit unit, int syncNum,
        long syncTimeout) {
        return asyncExecute(commandBuilder.syncPExpire(key, timeout, unit, syncNum, syncTimeout));
    }

    /**
     * @see ByteArrayCommandsForKey#syncExpireAt(byte[], Date, int, long)
     */
    @Override public JimFuture<Boolean> syncExpireAt(byte[] key, Date date, int syncNum, long syncTimeout) {
        return asyncExecute(commandBuilder.syncExpireAt(key, date, syncNum, syncTimeout));
    }

    /**
     * @see ByteArrayCommandsForKey#syncPExpireAt(byte[], Date, int, long)
     */
    @Override public JimFuture<Boolean> syncPExpireAt(byte[] key, Date date, int syncNum, long syncTimeout) {
        return asyncExecute(commandBuilder.syncPExpireAt(key, date, syncNum, syncTimeout));
    }

    /**
     * @see ByteArrayCommandsForString#syncGetSet(byte[], byte[], int, long)
     */
    @Override public JimFuture<byte[]> syncGetSet(byte[] key, byte[] value, int syncNum, long syncTimeout) {
        // Mirrors getSet with the sync pair, returning the raw bytes from the builder's command.
        return asyncExecute(commandBuilder.syncGetSet(key, value, syncNum, syncTimeout));
    }

    /**
     * @see ByteArrayCommandsForString#syncSetNX(byte[], byte[], int, long)
     */
    @Override public JimFuture<Boolean> syncSetNX(byte[] key, byte[] value, int syncNum, long syncTimeout) {
        return asyncExecute(commandBuilder.syncSetNX(key, value, syncNum, syncTimeout));
    }

    /**
     * @see ByteArrayCommandsForString#syncSetEx(byte[], byte[], long, TimeUnit, int, long)
     */
    @Override public JimFuture<Boolean> syncSetEx(byte[] key, byte[] value, long timeout, TimeUnit unit, int syncNum,
        long syncTimeout) {
        // Yields Boolean, while the non-sync setEx yields String. Callers switching between the
        // two must change the future type.
        return asyncExecute(commandBuilder.syncSetEx(key, value, timeout, unit, syncNum, syncTimeout));
    }

    /**
     * @see ByteArrayCommandsForString#syncPSetEx(byte[], byte[], long, TimeUnit, int, long)
     */
    @Override public JimFuture<Boolean> syncPSetEx(byte[] key, byte[] value, long timeout, TimeUnit unit, int syncNum,
        long syncTimeout) {
        return asyncExecute(commandBuilder.syncPSetEx(key, value, timeout, unit, syncNum, syncTimeout));
    }

    /**
     * @see ByteArrayCommandsForString#syncDecr(byte[],int, long)
     */
    @Override public JimFuture<Long> syncDecr(byte[] key, int syncNum, long syncTimeout) {
        // Mirrors decr with the sync pair appended.
        return asyncExecute(commandBuilder.syncDecr(key, syncNum, syncTimeout));
    }

    /**
     * @see ByteArrayCommandsForString#syncDecrBy(byte[], long, int, long)
     */
    @Override public JimFuture<Long> syncDecrBy(byte[] key, long delta, int syncNum, long syncTimeout) {
        return asyncExecute(commandBuilder.syncDecrBy(key, delta, syncNum, syncTimeout));
    }

    /**
     * @see ByteArrayCommandsForString#syncIncr(byte[], int, long)
     */
    @Override public JimFuture<Long> syncIncr(byte[] key, int syncNum, long syncTimeout) {
        return asyncExecute(commandBuilder.syncIncr(key, syncNum, syncTimeout));
    }

    /**
     * @see ByteArrayCommandsForString#syncIncrBy(byte[], long, int, long)
     */
    @Override public JimFuture<Long> syncIncrBy(byte[] key, long delta, int syncNum, long syncTimeout) {
        return asyncExecute(commandBuilder.syncIncrBy(key, delta, syncNum, syncTimeout));
    }

    /**
     * Double-delta overload of syncIncrBy. A double argument selects it over the long form above.
     */
    @Override public JimFuture<Double> syncIncrBy(byte[] key, double delta, int syncNum, long syncTimeout) {
        return asyncExecute(commandBuilder.syncIncrBy(key, delta, syncNum, syncTimeout));
    }

    @Override public JimFuture<Long> syncAppend(byte[] key, byte[] value, int syncNum, long syncTimeout) {
        return asyncExecute(commandBuilder.syncAppend(key, value, syncNum, syncTimeout));
    }

    /**
     * Keeps hSet's key, field, value order with the sync pair last.
     */
    @Override public JimFuture<Boolean> syncHSet(byte[] key, byte[] field, byte[] value, int syncNum, long syncTimeout) {
        return asyncExecute(commandBuilder.syncHSet(key, field, value, syncNum, syncTimeout));
    }

    @Override
    public JimFuture<Boolean> syncHSetNX(byte[] key, byte[] field, byte[] value, int syncNum, long syncTimeout) {
        return asyncExecute(commandBuilder.syncHSetNX(key, field, value, syncNum, syncTimeout));
    }

    @Override public JimFuture<Boolean> syncHMSet(byte[] key, Map<byte[], byte[]> hashes, int syncNum,
        long syncTimeout) {
        // Yields Boolean, whereas hMSet yields String. The same map identity caution applies to
        // hashes.
        return asyncExecute(commandBuilder.syncHMSet(key, hashes, syncNum, syncTimeout));
    }

    @Override
    public JimFuture<Long> syncHIncrBy(byte[] key, byte[] field, long delta, int syncNum, long syncTimeout) {
        return asyncExecute(commandBuilder.syncHIncrBy(key, field, delta, syncNum, syncTimeout));
    }

    @Override
    public JimFuture<Double> syncHIncrBy(byte[] key, byte[] field, double delta, int syncNum, long syncTimeout) {
        // The double-delta overload. As with hIncrBy, the delta's static type chooses between this
        // and the Long form.
        return asyncExecute(commandBuilder.syncHIncrBy(key, field, delta, syncNum, syncTimeout));
    }

    /**
     * The sync arguments come before fields here because a varargs parameter must be last in Java.
     * The same layout is used by syncRPush, syncLPush, syncSAdd, syncSRem and syncZRem.
     */
    @Override public JimFuture<Long> syncHDel(byte[] key, int syncNum, long syncTimeout, byte[]... fields) {
        return asyncExecute(commandBuilder.syncHDel(key, syncNum, syncTimeout, fields));
    }


    /* ----------------------------- list ------------------------------- */
    @Override public JimFuture<Long> syncRPush(byte[] key, int syncNum, long syncTimeout, byte[]... values) {
        // syncNum and syncTimeout precede the varargs values, as explained for syncHDel.
        return asyncExecute(commandBuilder.syncRPush(key, syncNum, syncTimeout, values));
    }

    @Override public JimFuture<Long> syncRPushX(byte[] key, byte[] value, int syncNum, long syncTimeout) {
        // Single value, so the sync pair can follow it at the end.
        return asyncExecute(commandBuilder.syncRPushX(key, value, syncNum, syncTimeout));
    }

    @Override public JimFuture<Long> syncLPush(byte[] key, int syncNum, long syncTimeout, byte[]... values) {
        return asyncExecute(commandBuilder.syncLPush(key, syncNum, syncTimeout, values));
    }

    @Override public JimFuture<Long> syncLPushX(byte[] key, byte[] value, int syncNum, long syncTimeout) {
        return asyncExecute(commandBuilder.syncLPushX(key, value, syncNum, syncTimeout));
    }

    @Override
    public JimFuture<Long> syncLInsert(byte[] key, Position where, byte[] pivot, byte[] value, int syncNum,
        long syncTimeout) {
        // Keeps lInsert's where, pivot, value order with the sync pair appended.
        return asyncExecute(commandBuilder.syncLInsert(key, where, pivot, value, syncNum, syncTimeout));
    }

    @Override public JimFuture<Boolean> syncLTrim(byte[] key, long begin, long end, int syncNum, long syncTimeout) {
        // Yields Boolean, while lTrim yields String for the same range.
        return asyncExecute(commandBuilder.syncLTrim(key, begin, end, syncNum, syncTimeout));
    }

    @Override public JimFuture<Boolean> syncLSet(byte[] key, long index, byte[] value, int syncNum, long syncTimeout) {
        // Yields Boolean, while lSet yields String.
        return asyncExecute(commandBuilder.syncLSet(key, index, value, syncNum, syncTimeout));
    }

    @Override public JimFuture<Long> syncLRem(byte[] key, long count, byte[] value, int syncNum, long syncTimeout) {
        return asyncExecute(commandBuilder.syncLRem(key, count, value, syncNum, syncTimeout));
    }

    @Override public JimFuture<byte[]> syncLPop(byte[] key, int syncNum, long syncTimeout) {
        // Mirrors lPop and returns the raw bytes that the builder's command produces.
        return asyncExecute(commandBuilder.syncLPop(key, syncNum, syncTimeout));
    }

    @Override public JimFuture<byte[]> syncRPop(byte[] key, int syncNum, long syncTimeout) {
        return asyncExecute(commandBuilder.syncRPop(key, syncNum, syncTimeout));
    }

    /* ----------------------------- set ------------------------------- */

    @Override public JimFuture<Long> syncSAdd(byte[] key, int syncNum, long syncTimeout, byte[]... values) {
        // Varargs values come after the sync pair, as explained for syncHDel.
        return asyncExecute(commandBuilder.syncSAdd(key, syncNum, syncTimeout, values));
    }

    @Override public JimFuture<Long> syncSRem(byte[] key, int syncNum, long syncTimeout, byte[]... values) {
        return asyncExecute(commandBuilder.syncSRem(key, syncNum, syncTimeout, values));
    }

    @Override public JimFuture<byte[]> syncSPop(byte[] key, int syncNum, long syncTimeout) {
        return asyncExecute(commandBuilder.syncSPop(key, syncNum, syncTimeout));
    }

    /* ----------------------------- sorted ------------------------------- */

    @Override public JimFuture<Boolean> syncZAdd(byte[] key, double score, byte[] value, int syncNum, long syncTimeout) {
        // Keeps zAdd's score-then-value order with the sync pair appended.
        return asyncExecute(commandBuilder.syncZAdd(key, score, value, syncNum, syncTimeout));
    }

    @Override public JimFuture<Long> syncZRem(byte[] key, int syncNum, long syncTimeout, byte[]... values) {
        // Varargs members after the sync pair.
        return asyncExecute(commandBuilder.syncZRem(key, syncNum, syncTimeout, values));
    }

    @Override
    public JimFuture<Double> syncZIncrBy(byte[] key, double increment, byte[] value, int syncNum, long syncTimeout) {
        return asyncExecute(commandBuilder.syncZIncrBy(key, increment, value, syncNum, syncTimeout));
    }

    @Override public JimFuture<Long> syncZRemRange(byte[] key, long begin, long end, int syncNum, long syncTimeout) {
        // Position-based removal with long bounds and the sync pair appended.
        return asyncExecute(commandBuilder.syncZRemRange(key, begin, end, syncNum, syncTimeout));
    }

    @Override public JimFuture<Long> syncZRemRangeByScore(byte[] key, double min, double max, int syncNum,
        long syncTimeout) {
        // Score-based removal with min before max, then the sync pair.
        return asyncExecute(commandBuilder.syncZRemRangeByScore(key, min, max, syncNum, syncTimeout));
    }


    /* ----------------------------- 其它 ------------------------------- */

    /**
     * @see ByteArrayCommandsForKey#objectIdletime(byte[])
     */
    @Override public JimFuture<Long> objectIdletime(byte[] key) {
        // Single-key command forwarded like the key commands at the top of the class.
        return asyncExecute(commandBuilder.objectIdletime(key));
    }

    @Override public JimFuture<Boolean> sMove(byte[] source, byte[] destination, byte[] value) {
        // Takes two keys, source then destination, and forwards them in that order.
        return asyncExecute(commandBuilder.sMove(source, destination, value));
    }

    /**
     * @see ByteArrayCommandsForList#sInter(byte[][])
     */
    public JimFuture<Set<byte[]>> sInter(byte[]... keys) {
        // No @Override, so this is an extra public method outside the interface. keys are
        // forwarded in the caller's order.
        return asyncExecute(commandBuilder.sInter(keys));
    }

    @Override public JimFuture<Long> sInterStore(byte[] destination, byte[]... keys) {
        // destination comes first, then the varargs source keys.
        return asyncExecute(commandBuilder.sInterStore(destination, keys));
    }

    /**
     * @see ByteArrayCommandsForList#sUnion(byte[][])
     */
    public JimFuture<Set<byte[]>> sUnion(byte[]... keys) {
        // Like sInter, it carries no @Override and forwards keys in order.
        return asyncExecute(commandBuilder.sUnion(keys));
    }

    @Override public JimFuture<Long> sUnionStore(byte[] destination, byte[]... keys) {
        return asyncExecute(commandBuilder.sUnionStore(destination, keys));
    }

    @Override public JimFuture<String> restore(byte[] key, byte[] serializedValue, long timeToLive, TimeUnit unit) {
        // TimeoutUtils.toMillis combines timeToLive and unit into one long, held as
        // timeoutInMillis. Only that single value, not the unit, reaches commandBuilder.restore.
        long timeoutInMillis = TimeoutUtils.toMillis(timeToLive, unit);
        // Argument order changes here: the builder takes key, the converted time, then
        // serializedValue, while this method's signature puts serializedValue second. Keep that
        // order if either side changes.
        return asyncExecute(commandBuilder.restore(key, timeoutInMillis, serializedValue));
    }

    @Override public JimFuture<byte[]> rPopLPush(byte[] source, byte[] destination) {
        // source then destination, both forwarded in that order to the builder.
        return asyncExecute(commandBuilder.rPopLPush(source, destination));
    }

    /**
     * @see ByteArrayCommandsForList#sDiff(byte[][])
     */
    public JimFuture<Set<byte[]>> sDiff(byte[]... keys) {
        // No @Override, matching sInter and sUnion. keys keep the caller's order.
        return asyncExecute(commandBuilder.sDiff(keys));
    }

    @Override public JimFuture<Long> sDiffStore(byte[] destKey, byte[]... keys) {
        // destKey comes first, then the varargs keys, as in sInterStore and sUnionStore.
        return asyncExecute(commandBuilder.sDiffStore(destKey, keys));
    }

}
