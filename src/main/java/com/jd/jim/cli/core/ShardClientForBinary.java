/*
 * Implements the binary command interface for a single shard, with raw byte arrays as keys,
 * values, fields and members. Each public method asks the inherited commandBuilder to build the
 * matching command from its arguments, hands that command to the inherited syncExecute, and
 * returns that call's result as the declared type. No method changes its arguments or results,
 * except restore, which first converts its time-to-live. The codec comes from getJimCodec, and the
 * shard, connection, flush and transaction settings go straight to BaseShardClient. Transaction
 * control is exposed through public inner* methods that sit outside the interface, and nothing
 * here enforces an order among them.
 */
package com.jd.jim.cli.core;

import com.jd.jim.cli.TransactionResult;
import com.jd.jim.cli.command.CommandsForBinary;
import com.jd.jim.cli.exception.MultiKeysException;
import com.jd.jim.cli.exception.MultiKeysReturnException;
import com.jd.jim.cli.protocol.CommandType;
import com.jd.jim.cli.protocol.DataType;
import com.jd.jim.cli.protocol.KeyScanResult;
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
 * Both type parameters of BaseShardClient are byte[], and Java arrays compare by identity, not
 * content. So any Set<byte[]> or Map<byte[], ...> returned or accepted here treats two arrays
 * holding equal bytes as different elements, and a lookup with a freshly built array misses.
 */
public class ShardClientForBinary extends BaseShardClient<byte[], byte[]>
    implements CommandsForBinary {


  /**
   * Passes every argument to the superclass unchanged. isAutoFlush is a boxed Boolean, so it may
   * arrive as null, and this constructor neither checks nor replaces it; isTransaction is a
   * primitive and always carries a value.
   */
  public ShardClientForBinary(Shard shard, JimContext context,
      ConnectionSupplier connectionSupplier, Boolean isAutoFlush, boolean isTransaction,
      ConnectionPoolManager connectionPoolManager) {
    super(shard, context, connectionSupplier, isAutoFlush, isTransaction, connectionPoolManager);
  }

  @Override
  protected JimCodec<byte[], byte[]> getJimCodec() {
    // Builds a new ByteArrayCodec around the inherited context on every call instead of caching
    // one, so two calls yield two distinct codec instances.
    return new ByteArrayCodec(context);
  }

  @Override
  public Boolean exists(byte[] key) {
    return syncExecute(commandBuilder.exists(key));
  }

  @Override
  public Long del(byte[] key) {
    return syncExecute(commandBuilder.del(key));
  }

  /**
   * For a single byte[] argument, Java chooses the fixed-arity del(byte[]) above. This varargs
   * form runs only for zero keys, several keys or an explicit byte[][], and it alone declares
   * MultiKeysException.
   */
  @Override
  public Long del(byte[]... keys) throws MultiKeysException {
    return syncExecute(commandBuilder.del(keys));
  }

  @Override
  public DataType type(byte[] key) {
    return syncExecute(commandBuilder.type(key));
  }

  /**
   * The timeout amount and its unit go to the builder as given. restore, by contrast, folds its
   * amount and unit into one long via TimeoutUtils.toMillis before building.
   */
  @Override
  public Boolean expire(byte[] key, long timeout, TimeUnit unit) {
    return syncExecute(commandBuilder.expire(key, timeout, unit));
  }

  @Override
  public Boolean pExpire(byte[] key, long timeout, TimeUnit unit) {
    return syncExecute(commandBuilder.pExpire(key, timeout, unit));
  }

  /**
   * The Date goes to the builder unchanged; this method does no null check, so a null expireAt
   * reaches commandBuilder.expireAt as is.
   */
  @Override
  public Boolean expireAt(byte[] key, Date expireAt) {
    return syncExecute(commandBuilder.expireAt(key, expireAt));
  }

  @Override
  public Boolean pExpireAt(byte[] key, Date expireAt) {
    return syncExecute(commandBuilder.pExpireAt(key, expireAt));
  }

  @Override
  public Boolean persist(byte[] key) {
    return syncExecute(commandBuilder.persist(key));
  }

  @Override
  public Long ttl(byte[] key) {
    return syncExecute(commandBuilder.ttl(key));
  }

  @Override
  public Long pTtl(byte[] key) {
    return syncExecute(commandBuilder.pTtl(key));
  }

  @Override
  public List<byte[]> sort(byte[] key) {
    return syncExecute(commandBuilder.sort(key));
  }

  @Override
  public List<byte[]> sort(byte[] key, SortParameters params) {
    return syncExecute(commandBuilder.sort(key, params));
  }

  @Override
  public byte[] dump(byte[] key) {
    return syncExecute(commandBuilder.dump(key));
  }

  /**
   * Builds exactly the same mGet command as mGet further down. The only shown difference is the
   * checked MultiKeysReturnException in the signature, which callers of this variant must handle.
   */
  @Override
  public List<byte[]> mGetPartReturn(byte[]... keys) throws MultiKeysReturnException {
    return syncExecute(commandBuilder.mGet(keys));
  }

  /**
   * Unlike sScan, zScan and hScan, which take a long cursor for the members of one key, this takes
   * the cursor as a byte[] and returns a KeyScanResult. Both values pass through untouched.
   */
  @Override
  public KeyScanResult<byte[]> scan(byte[] cursor, ScanOptions options) {
    return syncExecute(commandBuilder.scan(cursor, options));
  }

  @Override
  public byte[] get(byte[] key) {
    return syncExecute(commandBuilder.get(key));
  }

  @Override
  public byte[] getSet(byte[] key, byte[] value) {
    return syncExecute(commandBuilder.getSet(key, value));
  }

  @Override
  public List<byte[]> mGet(byte[]... keys) {
    return syncExecute(commandBuilder.mGet(keys));
  }

  /**
   * The result of syncExecute is discarded, so this overload reports nothing back. The nx overload
   * below returns the Boolean instead.
   */
  @Override
  public void set(byte[] key, byte[] value) {
    syncExecute(commandBuilder.set(key, value));
  }

  @Override
  public Boolean set(byte[] key, byte[] value, boolean nx) {
    return syncExecute(commandBuilder.set(key, value, nx));
  }

  /**
   * expire, timeUnit and nx all travel to the builder together; no conversion or range check of
   * expire happens here.
   */
  @Override
  public Boolean set(byte[] key, byte[] value, long expire, TimeUnit timeUnit, boolean nx) {
    return syncExecute(commandBuilder.set(key, value, expire, timeUnit, nx));
  }

  @Override
  public Boolean setNX(byte[] key, byte[] value) {
    return syncExecute(commandBuilder.setNX(key, value));
  }

  @Override
  public void setEx(byte[] key, byte[] value, long timeout, TimeUnit unit) {
    // Like set(key, value), this discards the executed result; its counterpart syncSetEx returns a
    // Boolean.
    syncExecute(commandBuilder.setEx(key, value, timeout, unit));
  }

  @Override
  public void pSetEx(byte[] key, byte[] value, long timeout, TimeUnit unit) {
    syncExecute(commandBuilder.pSetEx(key, value, timeout, unit));
  }

  /**
   * Because the map is keyed by byte[], two distinct arrays with equal bytes are two entries and
   * both go to the builder. The checked MultiKeysException in the signature comes from the command
   * path.
   */
  @Override
  public void mSet(Map<byte[], byte[]> tuple) throws MultiKeysException {
    syncExecute(commandBuilder.mSet(tuple));
  }

  @Override
  public Long incr(byte[] key) {
    return syncExecute(commandBuilder.incr(key));
  }

  /**
   * A call with an int literal, such as incrBy(k, 5), resolves to this long overload, since long
   * is the more specific widening target than double. Passing 5.0 or a double variable selects the
   * Double overload below.
   */
  @Override
  public Long incrBy(byte[] key, long delta) {
    return syncExecute(commandBuilder.incrBy(key, delta));
  }

  @Override
  public Double incrBy(byte[] key, double delta) {
    return syncExecute(commandBuilder.incrBy(key, delta));
  }

  @Override
  public Long decr(byte[] key) {
    return syncExecute(commandBuilder.decr(key));
  }

  @Override
  public Long decrBy(byte[] key, long delta) {
    return syncExecute(commandBuilder.decrBy(key, delta));
  }

  @Override
  public Long append(byte[] key, byte[] value) {
    return syncExecute(commandBuilder.append(key, value));
  }

  @Override
  public byte[] getRange(byte[] key, long start, long end) {
    // start and end are forwarded as signed longs without clamping, so negative or out-of-order
    // values reach the command as given.
    return syncExecute(commandBuilder.getRange(key, start, end));
  }

  @Override
  public Long setRange(byte[] key, byte[] value, long offset) {
    return syncExecute(commandBuilder.setRange(key, value, offset));
  }

  @Override
  public Boolean getBit(byte[] key, long offset) {
    return syncExecute(commandBuilder.getBit(key, offset));
  }

  @Override
  public Boolean setBit(byte[] key, long offset, boolean value) {
    // The bit value is a primitive boolean, so it can't be null; offset is passed unchecked.
    return syncExecute(commandBuilder.setBit(key, offset, value));
  }

  @Override
  public Long bitCount(byte[] key) {
    return syncExecute(commandBuilder.bitCount(key));
  }

  @Override
  public Long bitCount(byte[] key, long start, long end) {
    // The range overload shares the builder name bitCount with the whole-key form above and
    // differs only by the two extra longs.
    return syncExecute(commandBuilder.bitCount(key, start, end));
  }

  @Override
  public Long strLen(byte[] key) {
    return syncExecute(commandBuilder.strLen(key));
  }

  @Override
  public Long rPush(byte[] key, byte[]... values) {
    // values is varargs, so rPush(key) with no values compiles and sends an empty array to the
    // builder; nothing here rejects it.
    return syncExecute(commandBuilder.rPush(key, values));
  }

  @Override
  public Long lPush(byte[] key, byte[]... values) {
    return syncExecute(commandBuilder.lPush(key, values));
  }

  @Override
  public Long rPushX(byte[] key, byte[] value) {
    return syncExecute(commandBuilder.rPushX(key, value));
  }

  @Override
  public Long lPushX(byte[] key, byte[] value) {
    return syncExecute(commandBuilder.lPushX(key, value));
  }

  @Override
  public Long lLen(byte[] key) {
    return syncExecute(commandBuilder.lLen(key));
  }

  @Override
  public List<byte[]> lRange(byte[] key, long start, long end) {
    // Returns a List rather than a Set, so element order and duplicates from the list are kept as
    // the executor delivers them.
    return syncExecute(commandBuilder.lRange(key, start, end));
  }

  @Override
  public void lTrim(byte[] key, long start, long end) {
    // The result is discarded; syncLTrim, further down, returns a Boolean for the same operation.
    syncExecute(commandBuilder.lTrim(key, start, end));
  }

  @Override
  public byte[] lIndex(byte[] key, long index) {
    return syncExecute(commandBuilder.lIndex(key, index));
  }

  @Override
  public Long lInsert(byte[] key, Position where, byte[] pivot, byte[] value) {
    // where is a Position value chosen by the caller; pivot and value are both byte[], so swapping
    // them compiles silently.
    return syncExecute(commandBuilder.lInsert(key, where, pivot, value));
  }

  @Override
  public void lSet(byte[] key, long index, byte[] value) {
    syncExecute(commandBuilder.lSet(key, index, value));
  }

  @Override
  public Long lRem(byte[] key, long count, byte[] value) {
    // count is a signed long forwarded as is; its meaning for zero or negative values is left to
    // the command.
    return syncExecute(commandBuilder.lRem(key, count, value));
  }

  @Override
  public byte[] lPop(byte[] key) {
    return syncExecute(commandBuilder.lPop(key));
  }

  @Override
  public byte[] rPop(byte[] key) {
    return syncExecute(commandBuilder.rPop(key));
  }

  @Override
  public Long sAdd(byte[] key, byte[]... values) {
    return syncExecute(commandBuilder.sAdd(key, values));
  }

  @Override
  public Long sRem(byte[] key, byte[]... values) {
    return syncExecute(commandBuilder.sRem(key, values));
  }

  @Override
  public byte[] sPop(byte[] key) {
    return syncExecute(commandBuilder.sPop(key));
  }

  @Override
  public Long sCard(byte[] key) {
    return syncExecute(commandBuilder.sCard(key));
  }

  @Override
  public Boolean sIsMember(byte[] key, byte[] value) {
    return syncExecute(commandBuilder.sIsMember(key, value));
  }

  @Override
  public Set<byte[]> sMembers(byte[] key) {
    return syncExecute(commandBuilder.sMembers(key));
  }

  @Override
  public byte[] sRandMember(byte[] key) {
    return syncExecute(commandBuilder.sRandMember(key));
  }

  /**
   * Differs from the single-member overload above only by count, and returns a List of byte[]
   * instead of one byte[].
   */
  @Override
  public List<byte[]> sRandMember(byte[] key, long count) {
    return syncExecute(commandBuilder.sRandMember(key, count));
  }

  @Override
  public ScanResult<byte[]> sScan(byte[] key, long cursor, ScanOptions options) {
    // The cursor here is a long, unlike the byte[] cursor of scan; options may shape the iteration
    // and are passed on untouched.
    return syncExecute(commandBuilder.sScan(key, cursor, options));
  }

  @Override
  public Boolean zAdd(byte[] key, double score, byte[] value) {
    return syncExecute(commandBuilder.zAdd(key, score, value));
  }

  /**
   * The single-member zAdd returns Boolean, while this bulk form returns Long. The ZSetTuple set
   * is passed as received, with no deduplication of members here.
   */
  @Override
  public Long zAdd(byte[] key, Set<ZSetTuple<byte[]>> scoresAndValues) {
    return syncExecute(commandBuilder.zAdd(key, scoresAndValues));
  }

  @Override
  public Long zRem(byte[] key, byte[]... values) {
    return syncExecute(commandBuilder.zRem(key, values));
  }

  @Override
  public Double zIncrBy(byte[] key, double delta, byte[] value) {
    return syncExecute(commandBuilder.zIncrBy(key, delta, value));
  }

  @Override
  public Long zRank(byte[] key, byte[] value) {
    return syncExecute(commandBuilder.zRank(key, value));
  }

  @Override
  public Long zRevRank(byte[] key, byte[] value) {
    return syncExecute(commandBuilder.zRevRank(key, value));
  }

  @Override
  public Set<byte[]> zRange(byte[] key, long start, long end) {
    // The returned Set<byte[]> comes from the executed command; member lookups with contains need
    // the identical array instance, not just equal bytes.
    return syncExecute(commandBuilder.zRange(key, start, end));
  }

  @Override
  public Set<ZSetTuple<byte[]>> zRangeWithScores(byte[] key, long start, long end) {
    return syncExecute(commandBuilder.zRangeWithScores(key, start, end));
  }

  @Override
  public Set<byte[]> zRangeByScore(byte[] key, double min, double max) {
    return syncExecute(commandBuilder.zRangeByScore(key, min, max));
  }

  @Override
  public Set<ZSetTuple<byte[]>> zRangeByScoreWithScores(byte[] key, double min, double max) {
    return syncExecute(commandBuilder.zRangeByScoreWithScores(key, min, max));
  }

  @Override
  public Set<byte[]> zRangeByScore(byte[] key, double min, double max, long offset, long count) {
    // offset and count are appended to the same min/max query as the overload above; they are not
    // validated here.
    return syncExecute(commandBuilder.zRangeByScore(key, min, max, offset, count));
  }

  @Override
  public Set<ZSetTuple<byte[]>> zRangeByScoreWithScores(byte[] key, double min, double max, long offset,
      long count) {
    return syncExecute(commandBuilder.zRangeByScoreWithScores(key, min, max, offset, count));
  }

  @Override
  public Set<byte[]> zRangeByLex(byte[] key, byte[] min, byte[] max) {
    // The lexical bounds are raw byte arrays given to the builder without any inspection or
    // encoding.
    return syncExecute(commandBuilder.zRangeByLex(key, min, max));
  }

  @Override
  public Set<byte[]> zRangeByLex(byte[] key, byte[] min, byte[] max, long offset,
      long count) {
    return syncExecute(commandBuilder.zRangeByLex(key, min, max, offset, count));
  }

  @Override
  public Set<byte[]> zRevRange(byte[] key, long start, long end) {
    return syncExecute(commandBuilder.zRevRange(key, start, end));
  }

  @Override
  public Set<ZSetTuple<byte[]>> zRevRangeWithScores(byte[] key, long start, long end) {
    return syncExecute(commandBuilder.zRevRangeWithScores(key, start, end));
  }

  /**
   * Takes max before min, and so does the builder call. Both bounds are doubles, so a call site
   * that passes min first still compiles but asks for a different range.
   */
  @Override
  public Set<byte[]> zRevRangeByScore(byte[] key, double max, double min) {
    return syncExecute(commandBuilder.zRevRangeByScore(key, max, min));
  }

  @Override
  public Set<ZSetTuple<byte[]>> zRevRangeByScoreWithScores(byte[] key, double max, double min) {
    return syncExecute(commandBuilder.zRevRangeByScoreWithScores(key, max, min));
  }

  @Override
  public Set<byte[]> zRevRangeByScore(byte[] key, double max, double min, long offset,
      long count) {
    return syncExecute(commandBuilder.zRevRangeByScore(key, max, min, offset, count));
  }

  @Override
  public Set<ZSetTuple<byte[]>> zRevRangeByScoreWithScores(byte[] key, double max, double min,
      long offset, long count) {
    return syncExecute(commandBuilder.zRevRangeByScoreWithScores(key, max, min, offset, count));
  }

  @Override
  public Long zCount(byte[] key, double min, double max) {
    return syncExecute(commandBuilder.zCount(key, min, max));
  }

  @Override
  public Long zCard(byte[] key) {
    return syncExecute(commandBuilder.zCard(key));
  }

  @Override
  public Double zScore(byte[] key, byte[] value) {
    return syncExecute(commandBuilder.zScore(key, value));
  }

  @Override
  public Long zRemRange(byte[] key, long start, long end) {
    // start and end here are ranks, longs, not scores; the score-based variant just below takes
    // doubles.
    return syncExecute(commandBuilder.zRemRange(key, start, end));
  }

  @Override
  public Long zRemRangeByScore(byte[] key, double min, double max) {
    return syncExecute(commandBuilder.zRemRangeByScore(key, min, max));
  }

  @Override
  public Long zRemRangeByLex(byte[] key, byte[] min, byte[] max) {
    return syncExecute(commandBuilder.zRemRangeByLex(key, min, max));
  }

  @Override
  public ScanResult<ZSetTuple<byte[]>> zScan(byte[] key, long cursor, ScanOptions options) {
    return syncExecute(commandBuilder.zScan(key, cursor, options));
  }

  @Override
  public Boolean hSet(byte[] key, byte[] field, byte[] value) {
    // The field and value are both byte[]; the Boolean result is whatever syncExecute yields for
    // hSet.
    return syncExecute(commandBuilder.hSet(key, field, value));
  }

  @Override
  public Boolean hSetNX(byte[] key, byte[] field, byte[] value) {
    return syncExecute(commandBuilder.hSetNX(key, field, value));
  }

  @Override
  public byte[] hGet(byte[] key, byte[] field) {
    return syncExecute(commandBuilder.hGet(key, field));
  }

  @Override
  public List<byte[]> hMGet(byte[] key, byte[]... fields) {
    // fields is varargs, so a call with no fields builds an hMGet with an empty field array.
    return syncExecute(commandBuilder.hMGet(key, fields));
  }

  @Override
  public void hMSet(byte[] key, Map<byte[], byte[]> hashes) {
    // The hashes map is keyed by byte[], so equal-content field arrays held by distinct instances
    // become separate entries; the executed result is discarded.
    syncExecute(commandBuilder.hMSet(key, hashes));
  }

  @Override
  public Long hIncrBy(byte[] key, byte[] field, long delta) {
    return syncExecute(commandBuilder.hIncrBy(key, field, delta));
  }

  @Override
  public Double hIncrBy(byte[] key, byte[] field, double delta) {
    // Chosen over the long overload only when delta is a double. An int argument such as 3 picks
    // the long version above.
    return syncExecute(commandBuilder.hIncrBy(key, field, delta));
  }

  @Override
  public Boolean hExists(byte[] key, byte[] field) {
    return syncExecute(commandBuilder.hExists(key, field));
  }

  @Override
  public Long hDel(byte[] key, byte[]... fields) {
    return syncExecute(commandBuilder.hDel(key, fields));
  }

  @Override
  public Long hLen(byte[] key) {
    return syncExecute(commandBuilder.hLen(key));
  }

  @Override
  public Set<byte[]> hKeys(byte[] key) {
    return syncExecute(commandBuilder.hKeys(key));
  }

  @Override
  public List<byte[]> hVals(byte[] key) {
    return syncExecute(commandBuilder.hVals(key));
  }

  @Override
  public Map<byte[], byte[]> hGetAll(byte[] key) {
    // The returned map is keyed by byte[], so get with a newly built field array returns null even
    // when the field is present; iterate the entries to find it by content.
    return syncExecute(commandBuilder.hGetAll(key));
  }

  @Override
  public ScanResult<Map.Entry<byte[], byte[]>> hScan(byte[] key, long cursor,
      ScanOptions options) {

    // Each scanned field and value pair arrives as a Map.Entry of two byte arrays, under a long
    // cursor.
    return syncExecute(commandBuilder.hScan(key, cursor, options));
  }

  @Override
  public Long pfAdd(byte[] key, byte[]... values) {
    // values is varargs and may be empty; the count returned is whatever the executed pfAdd
    // yields.
    return syncExecute(commandBuilder.pfAdd(key, values));
  }

  @Override
  public Long pfCount(byte[] key) {
    return syncExecute(commandBuilder.pfCount(key));
  }

  /**
   * From here down, the sync* methods pass syncNum and syncTimeout through to the builder
   * unchanged. This class does not check or interpret either value.
   */
  @Override
  public Boolean syncSet(byte[] key, byte[] value, int syncNum, long syncTimeout) {
    // Unlike the plain set(key, value), which returns nothing, syncSet returns the Boolean
    // produced by syncExecute.
    return syncExecute(commandBuilder.syncSet(key, value, syncNum, syncTimeout));
  }

  @Override
  public Long syncSetRange(byte[] key, byte[] value, long offset, int syncNum, long syncTimeout) {
    return syncExecute(commandBuilder.syncSetRange(key, value, offset, syncNum, syncTimeout));
  }

  @Override
  public Long syncDel(byte[] key, int syncNum, long syncTimeout) {
    return syncExecute(commandBuilder.syncDel(key, syncNum, syncTimeout));
  }

  @Override
  public Boolean syncExpire(byte[] key, long timeout, TimeUnit timeoutUnit, int syncNum, long syncTimeout) {
    // The expiry amount and timeoutUnit are separate from syncTimeout, which is a bare long with
    // no unit attached here.
    return syncExecute(commandBuilder.syncExpire(key, timeout, timeoutUnit, syncNum, syncTimeout));
  }

  @Override
  public Boolean syncPExpire(byte[] key, long timeout, TimeUnit timeoutUnit, int syncNum, long syncTimeout) {
    return syncExecute(commandBuilder.syncPExpire(key, timeout, timeoutUnit, syncNum, syncTimeout));
  }

  @Override
  public Boolean syncExpireAt(byte[] key, Date expireAt, int syncNum, long syncTimeout) {
    return syncExecute(commandBuilder.syncExpireAt(key, expireAt, syncNum, syncTimeout));
  }

  @Override
  public Boolean syncPExpireAt(byte[] key, Date expireAt, int syncNum, long syncTimeout) {
    return syncExecute(commandBuilder.syncPExpireAt(key, expireAt, syncNum, syncTimeout));
  }

  @Override
  public byte[] syncGetSet(byte[] key, byte[] value, int syncNum, long syncTimeout) {
    return syncExecute(commandBuilder.syncGetSet(key, value, syncNum, syncTimeout));
  }

  @Override
  public Boolean syncSetNX(byte[] key, byte[] value, int syncNum, long syncTimeout) {
    return syncExecute(commandBuilder.syncSetNX(key, value, syncNum, syncTimeout));
  }

  @Override
  public Boolean syncSetEx(byte[] key, byte[] value, long timeout, TimeUnit timeoutUnit,
      int syncNum, long syncTimeout) {
    // Returns a Boolean, whereas setEx above discards its result; all six arguments go to the
    // builder in the same order.
    return syncExecute(commandBuilder.syncSetEx(key, value, timeout, timeoutUnit, syncNum, syncTimeout));
  }

  @Override
  public Boolean syncPSetEx(byte[] key, byte[] value, long timeout, TimeUnit timeoutUnit,
      int syncNum, long syncTimeout) {
    return syncExecute(commandBuilder.syncPSetEx(key, value, timeout, timeoutUnit, syncNum, syncTimeout));
  }

  @Override
  public Long syncDecr(byte[] key, int syncNum, long syncTimeout) {
    return syncExecute(commandBuilder.syncDecr(key, syncNum, syncTimeout));
  }

  @Override
  public Long syncDecrBy(byte[] key, long delta, int syncNum, long syncTimeout) {
    return syncExecute(commandBuilder.syncDecrBy(key, delta, syncNum, syncTimeout));
  }

  @Override
  public Long syncIncr(byte[] key, int syncNum, long syncTimeout) {
    return syncExecute(commandBuilder.syncIncr(key, syncNum, syncTimeout));
  }

  @Override
  public Long syncIncrBy(byte[] key, long increment, int syncNum, long syncTimeout) {
    // As with incrBy, an int literal increment selects this long overload; the double overload
    // below needs a double argument.
    return syncExecute(commandBuilder.syncIncrBy(key, increment, syncNum, syncTimeout));
  }

  @Override
  public Double syncIncrBy(byte[] key, double increment, int syncNum, long syncTimeout) {
    return syncExecute(commandBuilder.syncIncrBy(key, increment, syncNum, syncTimeout));
  }

  @Override
  public Long syncAppend(byte[] key, byte[] value, int syncNum, long syncTimeout) {
    return syncExecute(commandBuilder.syncAppend(key, value, syncNum, syncTimeout));
  }

  @Override
  public Boolean syncHSet(byte[] key, byte[] hashKey, byte[] value, int syncNum, long syncTimeout) {
    return syncExecute(commandBuilder.syncHSet(key, hashKey, value, syncNum, syncTimeout));
  }

  @Override
  public Boolean syncHSetNX(byte[] key, byte[] field, byte[] value, int syncNum, long syncTimeout) {
    return syncExecute(commandBuilder.syncHSetNX(key, field, value, syncNum, syncTimeout));
  }

  @Override
  public Boolean syncHMSet(byte[] key, Map<byte[], byte[]> keyValues, int syncNum, long syncTimeout) {
    // Returns a Boolean, where the plain hMSet is void; the same byte[]-key identity rule applies
    // to keyValues.
    return syncExecute(commandBuilder.syncHMSet(key, keyValues, syncNum, syncTimeout));
  }

  @Override
  public Long syncHIncrBy(byte[] key, byte[] field, long increment, int syncNum, long syncTimeout) {
    return syncExecute(commandBuilder.syncHIncrBy(key, field, increment, syncNum, syncTimeout));
  }

  @Override
  public Double syncHIncrBy(byte[] key, byte[] field, double increment, int syncNum, long syncTimeout) {
    return syncExecute(commandBuilder.syncHIncrBy(key, field, increment, syncNum, syncTimeout));
  }

  /**
   * For the variadic sync methods the fields or values come last, after syncNum and syncTimeout,
   * because Java requires a varargs parameter to be the final one.
   */
  @Override
  public Long syncHDel(byte[] key, int syncNum, long syncTimeout, byte[]... fields) {
    // fields may be empty, because varargs accepts zero arguments; the builder gets key, syncNum
    // and syncTimeout before them, matching this signature.
    return syncExecute(commandBuilder.syncHDel(key, syncNum, syncTimeout, fields));
  }

  @Override
  public Long syncRPush(byte[] key, int syncNum, long syncTimeout, byte[]... values) {
    return syncExecute(commandBuilder.syncRPush(key, syncNum, syncTimeout, values));
  }

  @Override
  public Long syncRPushX(byte[] key, byte[] value, int syncNum, long syncTimeout) {
    // Takes one value rather than varargs, so value sits before syncNum and syncTimeout, unlike
    // syncRPush above.
    return syncExecute(commandBuilder.syncRPushX(key, value, syncNum, syncTimeout));
  }

  @Override
  public Long syncLPush(byte[] key, int syncNum, long syncTimeout, byte[]... values) {
    return syncExecute(commandBuilder.syncLPush(key, syncNum, syncTimeout, values));
  }

  @Override
  public Long syncLPushX(byte[] key, byte[] value, int syncNum, long syncTimeout) {
    return syncExecute(commandBuilder.syncLPushX(key, value, syncNum, syncTimeout));
  }

  @Override
  public Long syncLInsert(byte[] key, Position pos, byte[] pivot, byte[] value, int syncNum, long syncTimeout) {
    // pivot and value are both byte[], so swapping them compiles; they are passed in the order
    // received.
    return syncExecute(commandBuilder.syncLInsert(key, pos, pivot, value, syncNum, syncTimeout));
  }

  @Override
  public Boolean syncLTrim(byte[] key, long start, long end, int syncNum, long syncTimeout) {
    // Returns a Boolean, while the plain lTrim discards its result.
    return syncExecute(commandBuilder.syncLTrim(key, start, end, syncNum, syncTimeout));
  }

  @Override
  public Boolean syncLSet(byte[] key, long index, byte[] value, int syncNum, long syncTimeout) {
    return syncExecute(commandBuilder.syncLSet(key, index, value, syncNum, syncTimeout));
  }

  @Override
  public Long syncLRem(byte[] key, long count, byte[] value, int syncNum, long syncTimeout) {
    return syncExecute(commandBuilder.syncLRem(key, count, value, syncNum, syncTimeout));
  }

  @Override
  public byte[] syncLPop(byte[] key, int syncNum, long syncTimeout) {
    return syncExecute(commandBuilder.syncLPop(key, syncNum, syncTimeout));
  }

  @Override
  public byte[] syncRPop(byte[] key, int syncNum, long syncTimeout) {
    return syncExecute(commandBuilder.syncRPop(key, syncNum, syncTimeout));
  }

  @Override
  public Long syncSAdd(byte[] key, int syncNum, long syncTimeout, byte[]... values) {
    // values follows syncNum and syncTimeout; a call with no values still compiles and sends an
    // empty array.
    return syncExecute(commandBuilder.syncSAdd(key, syncNum, syncTimeout, values));
  }

  @Override
  public Long syncSRem(byte[] key, int syncNum, long syncTimeout, byte[]... values) {
    return syncExecute(commandBuilder.syncSRem(key, syncNum, syncTimeout, values));
  }

  @Override
  public byte[] syncSPop(byte[] key, int syncNum, long syncTimeout) {
    return syncExecute(commandBuilder.syncSPop(key, syncNum, syncTimeout));
  }

  @Override
  public Boolean syncZAdd(byte[] key, double score, byte[] value, int syncNum, long syncTimeout) {
    return syncExecute(commandBuilder.syncZAdd(key, score, value, syncNum, syncTimeout));
  }

  @Override
  public Long syncZRem(byte[] key, int syncNum, long syncTimeout, byte[]... values) {
    return syncExecute(commandBuilder.syncZRem(key, syncNum, syncTimeout, values));
  }

  @Override
  public Double syncZIncrBy(byte[] key, double score, byte[] value, int syncNum, long syncTimeout) {
    // The parameter named score sits where zIncrBy takes its delta, and it is passed in that same
    // position.
    return syncExecute(commandBuilder.syncZIncrBy(key, score, value, syncNum, syncTimeout));
  }

  @Override
  public Long syncZRemRange(byte[] key, long start, long end, int syncNum, long syncTimeout) {
    return syncExecute(commandBuilder.syncZRemRange(key, start, end, syncNum, syncTimeout));
  }

  @Override
  public Long syncZRemRangeByScore(byte[] key, double start, double end, int syncNum, long syncTimeout) {
    // start and end are doubles, score bounds, unlike syncZRemRange above, which takes long ranks.
    return syncExecute(commandBuilder.syncZRemRangeByScore(key, start, end, syncNum, syncTimeout));
  }

  public String innerDiscard() {
    return syncExecute(commandBuilder.discard());
  }

  public TransactionResult innerExec() {
    // The executed exec result is returned as a TransactionResult; its contents are whatever the
    // executor produced.
    return syncExecute(commandBuilder.exec());
  }

  public String innerMulti() {
    return syncExecute(commandBuilder.multi());
  }

  public String innerWatch(byte[]... keys) {
    // keys is varargs, so innerWatch() with no keys builds a watch with an empty array.
    return syncExecute(commandBuilder.watch(keys));
  }

  public String innerUnWatch() {
    return syncExecute(commandBuilder.unWatch());
  }

  @Override
  public Long objectIdletime(byte[] key) {
    return syncExecute(commandBuilder.objectIdletime(key));
  }

  @Override
  public Boolean sMove(byte[] srcKey, byte[] destKey, byte[] value) {
    // Takes two keys and one member; the srcKey and destKey order must be kept, since both are
    // byte[] and a swap would compile.
    return syncExecute(commandBuilder.sMove(srcKey, destKey, value));
  }

  @Override
  public Set<byte[]> sInter(byte[]... keys) {
    // Unlike the varargs del, this multi-key call declares no checked exception, although it also
    // takes several keys.
    return syncExecute(commandBuilder.sInter(keys));
  }

  @Override
  public Long sInterStore(byte[] dest, byte[]... keys) {
    return syncExecute(commandBuilder.sInterStore(dest, keys));
  }

  @Override
  public Set<byte[]> sUnion(byte[]... keys) {
    return syncExecute(commandBuilder.sUnion(keys));
  }

  @Override
  public Long sUnionStore(byte[] dest, byte[]... keys) {
    return syncExecute(commandBuilder.sUnionStore(dest, keys));
  }

  @Override
  public String restore(byte[] key, byte[] serializedValue, long timeToLive, TimeUnit unit) {
    // Folds the amount and unit into one long via TimeoutUtils.toMillis, so callers may pass any
    // TimeUnit while the builder receives a single value.
    long ttl = TimeoutUtils.toMillis(timeToLive, unit);
    // The builder takes ttl before serializedValue, the reverse of this method's parameter order;
    // the types differ, so a swap would not compile.
    return syncExecute(commandBuilder.restore(key, ttl, serializedValue));
  }

  @Override
  public byte[] rPopLPush(byte[] srcKey, byte[] dstKey) {
    // The source key is popped and the destination pushed in the order given; both are byte[], so
    // a reversed call compiles.
    return this.syncExecute(commandBuilder.rPopLPush(srcKey, dstKey));
  }

  @Override
  public Set<byte[]> sDiff(byte[]... keys) {
    return this.syncExecute(commandBuilder.sDiff(keys));
  }

  @Override
  public Long sDiffStore(byte[] destKey, byte[]... keys) {
    // destKey comes first and is separate from the varargs source keys, which may be empty.
    return this.syncExecute(commandBuilder.sDiffStore(destKey, keys));
  }

  public Object sendCommand(CommandType commandType, byte[] key, byte[]... keys) {
    return this.syncExecute(commandBuilder.sendCommand(commandType, key, keys));
  }

}
