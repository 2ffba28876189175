package com.jd.jim.cli.command;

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

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Typed String facade over a keyed store's commands: keys, values, members and fields all travel
 * as Java strings, and binary payloads appear only in dump and restore.
 */
public interface CommandsForString {

    Boolean exists(final String key);

    // Delete a key
    Long del(final String key);

    // Delete multiple keys
    Long del(final String... keys) throws MultiKeysException;

    DataType type(final String key);

    // Set a key's time to live
    Boolean expire(final String key, final long seconds, final TimeUnit timeUnit);

    // Set a key's time to live in milliseconds
    Boolean pExpire(final String key, final long milliseconds, final TimeUnit timeUnit);

    // Set the expiration for a key as a UNIX timestamp
    Boolean expireAt(final String key, final Date date);

    // Set the expiration for a key as a UNIX timestamp specified in milliseconds
    Boolean pExpireAt(final String key, final Date date);

    // Remove the expiration from a key
    Boolean persist(final String key);

    // Get the time to live for a key
    Long ttl(final String key);

    // Get the time to live for a key in milliseconds
    Long pTtl(final String key);

    List<String> sort(final String key);

    List<String> sort(final String key, final SortParameters params);

    byte[] dump(final String key);

    KeyScanResult<String> scan(final String pattern, final ScanOptions options);

    // Get the value of a key
    String get(final String key);

    // Set the string value of a key and return its old value
    String getSet(final String key, final String newValue);

    // get multiple keys
    List<String> mGet(final String... keys);

    /**
     * Declares MultiKeysReturnException, unlike mGet, so a partial outcome across keys surfaces as
     * a checked exception rather than being hidden in the returned list.
     */
    List<String> mGetPartReturn(final String...keys) throws MultiKeysReturnException;

    String scriptLoad(final String script);

    /**
     * The keys and args lists are passed separately so scripts see keys apart from plain
     * arguments; type selects how the script reply is converted.
     */
    Object evalsha(final String sha, final List<String> keys, final List<String> args,
                   final boolean isCommandSafe, final ScriptOutputType type);

    /**
     * No return value; the isCommandSafe overloads below report the outcome as a Boolean instead.
     */
    void set(final String key, final String value);

    Boolean set(final String key, final String value, final boolean isCommandSafe);

    Boolean set(final String key, final String value, final long timeout,
               final TimeUnit timeUnit, final boolean isCommandSafe);

    // Set the value of a key only when the key does not exist
    Boolean setNX(final String key, final String value);

    // Set the value and expiration of a key
    void setEx(final String key, final String value, final long timeout, final TimeUnit timeUnit);

    // Set the value and expiration in milliseconds of a key
    void pSetEx(final String key, final String value, final long timeout, final TimeUnit timeUnit);

    void mSetString(final Map<String, String> map) throws MultiKeysException;

    Long incr(final String key);

    /**
     * The long and double overloads differ only by step type, so an integer literal picks the Long
     * form.
     */
    Long incrBy(final String key, final long step);

    /**
     * Floating-point step; the result is a Double rather than a Long.
     */
    Double incrBy(final String key, final double step);

    Long decr(final String key);

    Long decrBy(final String key, final long step);

    Long append(final String key, final String value);

    // Get a substring of the string stored at a key
    String getRange(final String key, final long rangeStart, final long rangeEnd);

    // Overwrite part of a string at key starting at the specified offset
    Long setRange(final String key, final String value, final long offset);

    // return a bool
    Boolean getBit(final String key, final long offset);

    Boolean setBit(final String key, final long offset, final boolean value);

    // Count set bits in a string
    Long bitCount(final String key);

    /**
     * start and end bound the counted range; the one-argument form counts the whole value.
     */
    Long bitCount(final String key, final long start, final long end);

    // int return
    Long strLen(final String key);


  /*
   * list command
   */


    // Append one or multiple values to a list
    Long rPush(final String key, final String... strings);

    Long lPush(final String key, final String... strings);

    Long rPushX(final String key, final String string);

    Long lPushX(final String key, final String string);


    Long lLen(final String key);

    List<String> lRange(final String key, final long rangeStart, final long rangeEnd);

    void lTrim(final String key, final long rangeStart, final long rangeEnd);

    String lIndex(final String key, final long index);

    Long lInsert(final String key, final Position position,
                 final String pivot, final String value);

    void lSet(final String key, final long index, final String value);

    Long lRem(final String key, final long count, final String value);

    String lPop(final String key);

    String rPop(final String key);


/*
 * Set command
 */

    Long sAdd(final String key, final String... members);

    // Remove one or more members from a set
    Long sRem(final String key, final String... members);

    String sPop(final String key);

    // Get the number of members in a set
    Long sCard(final String key);

    // Determine if a given value is a member of a set
    Boolean sIsMember(final String key, final String string);

    // Get all the members in a set
    Set<String> sMembers(final String key);

    String sRandMember(final String key);

    /**
     * Returns a List rather than a Set, so the result is not deduplicated by its type.
     */
    List<String> sRandMember(final String key, final long count);

    ScanResult<String> sScan(final String key, final long cursor, final ScanOptions options);


/*
 * Sorted Set Command
 */

    // Add one or more members to a sorted set,
    // or update its score if it already exists
    Boolean zAdd(final String key, final double score, final String member);

    // Add multiple members to a sorted set
    Long zAdd(final String key, final Set<ZSetTuple<String>> entries);


    // Remove one or more members from a sorted set
    // int return
    Long zRem(final String key, final String... members);

    // Increment the score of a member in a sorted set
    // return double
    Double zIncrBy(final String key, final double score, final String member);

    Long zRank(final String key, final String member);

    Long zRevRank(final String key, final String member);

    Set<String> zRange(final String key, final long rangeStart, final long rangeEnd);

    Set<ZSetTuple<String>> zRangeWithScores(final String key,
                           final long rangeStart, final long rangeEnd);

    Set<String> zRangeByScore(final String key, final double min, final double max);

    Set<ZSetTuple<String>> zRangeByScoreWithScores(final String key,
                                  final double min, final double max);

    Set<String> zRangeByScore(final String key,
                              final double min, final double max, final long offset, final long count);

    Set<ZSetTuple<String>> zRangeByScoreWithScores(final String key, final double min,
                                    final double max, final long offset, final long count);

    Set<String> zRangeByLex(final String key, final String min, final String max);

    Set<String> zRangeByLex(final String key, final String min, final String max,
                            final long offset, final long count);

    Set<String> zRevRange(final String key,
                          final long rangeStart, final long rangeEnd);

    Set<ZSetTuple<String>> zRevRangeWithScores(final String key,
                                  final long rangeStart, final long rangeEnd);

    /**
     * Reverse-order forms take max before min, the opposite of zRangeByScore.
     */
    Set<String> zRevRangeByScore(final String key,
                                 final double max, final double min);

    Set<ZSetTuple<String>> zRevRangeByScoreWithScores(final String key,
                                     final double max, final double min);

    Set<String> zRevRangeByScore(final String key,
                                 final double max, final double min, final long offset, final long count);

    Set<ZSetTuple<String>> zRevRangeByScoreWithScores(final String key,
                                     final double max, final double min, final long offset,
                                     final long count);

    Long zCount(final String key, final double min, final double max);

    // Get the number of members in a sorted set
    Long zCard(final String key);

    // Get the score associated with the given member in a sorted set
    Double zScore(final String key, final String member);

    // Remove all members in a sorted set within the given indexes
    Long zRemRange(final String key, final long start, final long end);

    // Remove all members in a sorted set within the given scores
    Long zRemRangeByScore(final String key, final double min, final double max);

    Long zRemRangeByLex(final String key, final String min, final String max);

    ScanResult<ZSetTuple<String>> zScan(final String key, final long cursor,
                                             final ScanOptions options);
    /*
     * hash command
     */

    // Set the string value of a hash field
    Boolean hSet(final String key, final String field, final String value);

    // Set the value of a hash field, only if the field does not exist
    Boolean hSetNX(final String key, final String field, final String value);

    // Get the value of a hash field
    // return String
    String hGet(final String key, final String field);

    // Get the values of all the given hash fields
    // return array String
    List<String> hMGet(final String key, final String... fields);

    // Set multiple hash fields to multiple values
    void hMSet(final String key, Map<String, String> hash);

    // Increment the integer value of a hash field by the given number
    Long hIncrBy(final String key, final String field, final long value);

    /**
     * Double step overload; the sibling above takes a long and returns a Long.
     */
    Double hIncrBy(final String key, final String field, final double value);

    // Determine if a hash field exists
    Boolean hExists(final String key, final String field);

    // Delete one or more hash fields
    Long hDel(final String key, final String... fields);

    // Get the number of fields in a hash
    Long hLen(final String key);

    // Get all the fields in a hash
    Set<String> hKeys(final String key);

    // Get all the values in a hash
    List<String> hVals(final String key);

    // Get all the fields and values in a hash
    Map<String, String> hGetAll(final String key);

    ScanResult<Map.Entry<String, String>> hScan(final String key,
                                                final long cursor, final ScanOptions options);


    Long pfAdd(final String key, final String... elements);

    Long pfCount(final String key);

    /**
     * The sync variants add a replica count and a millisecond wait, so a call spans the write plus
     * waiting on that many replicas, bounded by timeoutMillis.
     */
    Boolean syncSet(final String key, final String value, final int replicas, final long timeoutMillis);

    Long syncSetRange(final String key, final String value, final long offset,
                     final int replicas, final long timeoutMillis);

    Long syncDel(final String key, final int replicas, final long timeoutMillis);

    Boolean syncExpire(final String key, final long seconds, final TimeUnit timeUnit,
                      final int replicas, final long timeoutMillis);

    Boolean syncPExpire(final String key, final long milliseconds, final TimeUnit timeUnit,
                       final int replicas, final long timeoutMillis);

    Boolean syncExpireAt(final String key, final Date date, final int replicas, final long timeoutMillis);

    Boolean syncPExpireAt(final String key, final Date date, final int replicas, final long timeoutMillis);

    String syncGetSet(final String key, final String newValue, final int replicas, final long timeoutMillis);

    Boolean syncSetNX(final String key, final String value, final int replicas, final long timeoutMillis);

    Boolean syncSetEx(final String key, final String value, final long ttl, final TimeUnit timeUnit,
                     final int replicas, final long timeoutMillis);


    Boolean syncPSetEx(final String key, final String value, final long ttl, final TimeUnit timeUnit,
                      final int replicas, final long timeoutMillis);


    Long syncDecr(final String key, final int replicas, final long timeoutMillis);

    Long syncDecrBy(final String key, final long step, final int replicas, final long timeoutMillis);

    Long syncIncr(final String key, final int replicas, final long timeoutMillis);

    Long syncIncrBy(final String key, final long step, final int replicas, final long timeoutMillis);

    Double syncIncrBy(final String key, final double step, final int replicas, final long timeoutMillis);

    Long syncAppend(final String key, final String value, final int replicas, final long timeoutMillis);

    // hash

    Boolean syncHSet(final String key, final String field, final String value,
                       final int replicas, final long timeoutMillis);

    Boolean syncHSetNX(final String key, final String field, final String value,
                     final int replicas, final long timeoutMillis);

    Boolean syncHMSet(final String key, final Map<String, String> hash,
                    final int replicas, final long timeoutMillis);

    Long syncHIncrBy(final String key, final String field, final long step,
                     final int replicas, final long timeoutMillis);

    Double syncHIncrBy(final String key, final String field, final double step,
                     final int replicas, final long timeoutMillis);

    /**
     * In the sync variants taking several members or fields, the varargs move to the end, so
     * replicas and timeoutMillis come before them, unlike the plain forms.
     */
    Long syncHDel(final String key, final int replicas, final long timeoutMillis,
                  final String... fields);

    // list
    Long syncRPush(final String key, final int replicas, final long timeoutMillis,
                   final String... strings);

    Long syncRPushX(final String key, final String string, final int replicas, final long timeoutMillis);

    Long syncLPush(final String key, final int replicas, final long timeoutMillis,
                   final String... strings);

    Long syncLPushX(final String key, final String string, final int replicas, final long timeoutMillis);

    Long syncLInsert(final String key, final Position position,
                     final String pivot, final String value, final int replicas, final long timeoutMillis);

    Boolean syncLTrim(final String key, final long rangeStart, final long rangeEnd,
                     final int replicas, final long timeoutMillis);


    Boolean syncLSet(final String key, final long index, final String value,
                    final int replicas, final long timeoutMillis);

    Long syncLRem(final String key, final long count, final String value,
                  final int replicas, final long timeoutMillis);

    String syncLPop(final String key, final int replicas, final long timeoutMillis);

    String syncRPop(final String key, final int replicas, final long timeoutMillis);

    //Set
    Long syncSAdd(final String key, final int replicas, final long timeoutMillis,
                  final String... members);

    Long syncSRem(final String key, final int replicas, final long timeoutMillis,
                  final String... members);

    String syncSPop(final String key, final int replicas, final long timeoutMillis);

    // Sorted Set

    Boolean syncZAdd(final String key, final double score, final String member,
                   final int replicas, final long timeoutMillis);

    Long syncZRem(final String key, final int replicas, final long timeoutMillis,
                  final String... members);

    Double syncZIncrBy(final String key, final double score, final String member,
                     final int replicas, final long timeoutMillis);

    Long syncZRemRange(final String key, final long start, final long end,
                      final int replicas, final long timeoutMillis);

    Long syncZRemRangeByScore(final String key, final double min, final double max,
                             final int replicas, final long timeoutMillis);

    /**
     * Returns the object idle time for the key as a Long.
     */
    Long objectIdletime(final String key);

    Boolean sMove(final String fromKey, final String toKey, final String member);

    Set<String> sInter(final String... keys);

    Long sInterStore(final String dstKey, final String... keys);

    Set<String> sUnion(String... keys);

    Long sUnionStore(final String dstKey, final String... keys);


    /**
     * serializedValue is expected in the format produced by dump; millis is read in the given
     * TimeUnit.
     */
    String restore(final String key, byte[] serializedValue, final long millis, final TimeUnit timeUnit);

    String rPopLPush(final String srcKey, final String dstKey);

    Set<String> sDiff(final String... keys);

    Long sDiffStore(final String dstKey, final String... keys);


}
