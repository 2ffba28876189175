/*
 * Chooses the reply holder for a command: getCommandOutput maps each CommandType to a freshly
 * built output of the matching reply shape, all sharing the caller's codec for keys and values.
 * Cases are grouped by the reply each command returns, such as a status line, an integer, a single
 * value, a collection or a scan page, and any type not listed gets a status output.
 */
package com.jd.jim.cli.util;

import com.jd.jim.cli.protocol.BooleanOutput;
import com.jd.jim.cli.protocol.ByteArrayOutput;
import com.jd.jim.cli.protocol.CommandOutput;
import com.jd.jim.cli.protocol.CommandType;
import com.jd.jim.cli.protocol.DoubleOutput;
import com.jd.jim.cli.protocol.IntegerOutput;
import com.jd.jim.cli.protocol.KeyValueOutput;
import com.jd.jim.cli.protocol.ScanResultOutput;
import com.jd.jim.cli.protocol.ScoredValueScanOutput;
import com.jd.jim.cli.protocol.StatusOutput;
import com.jd.jim.cli.protocol.ValueListOutput;
import com.jd.jim.cli.protocol.ValueOutput;
import com.jd.jim.cli.protocol.ValueSetOutput;
import com.jd.jim.cli.protocol.ValueZSetOutput;
import com.jd.jim.cli.serializer.JimCodec;

public class CommandOutputUtils<K, V>{


    /**
     * Builds a new instance on every call, so commands do not share outputs; the raw return type
     * means the K and V of the chosen output are not checked at the call site.
     */
    public CommandOutput getCommandOutput(CommandType commandType, JimCodec<K, V> codec) {
        CommandOutput output = null;
        switch (commandType) {
            //string
            case SET:     output = new StatusOutput<K, V>(codec);    break;
            case PING : output = new StatusOutput<K, V>(codec); break;
            case FLUSHALL : output = new StatusOutput<K, V>(codec); break;
            case FLUSHDB : output = new StatusOutput<K, V>(codec); break;

            //KEY
            case DEL: output = new IntegerOutput<K, V>(codec); break;
            case TTL: output = new IntegerOutput<K, V>(codec); break;
            // DUMP's reply is an opaque serialized payload, so it gets a byte-array output.
            case DUMP: output = new ByteArrayOutput<K, V>(codec); break;
            // Integer 0/1 replies, such as whether a timeout was set or a member moved, go through
            // BooleanOutput.
            case EXPIRE: output = new BooleanOutput<K, V>(codec); break;
            case SMOVE: output = new BooleanOutput<K, V>(codec); break;
            case PERSIST: output = new BooleanOutput<K, V>(codec); break;
            case PEXPIRE: output = new BooleanOutput<K, V>(codec); break;
            case PEXPIREAT: output = new BooleanOutput<K, V>(codec); break;
            // RENAME replies with a status, unlike the counting key commands above.
            case RENAME: output = new StatusOutput<K, V>(codec); break;

            //str
            case GET: output = new ValueOutput<K, V>(codec); break;
            case APPEND: output = new IntegerOutput<K, V>(codec); break;
            case GETSET: output = new ValueOutput<K, V>(codec); break;
            case MSET: output = new StatusOutput<K, V>(codec); break;
            // MSETNX and SETNX reply 1 only when they set keys, so they get BooleanOutput, while
            // MSET, SETEX and PSETEX reply with a status.
            case MSETNX: output = new BooleanOutput<K, V>(codec); break;
            case SETEX: output = new StatusOutput<K, V>(codec); break;
            case PSETEX: output = new StatusOutput<K, V>(codec); break;
            case SETNX: output = new BooleanOutput<K, V>(codec); break;
            case DECR: output = new IntegerOutput<K, V>(codec); break;
            case DECRBY: output = new IntegerOutput<K, V>(codec); break;
            case INCR: output = new IntegerOutput<K, V>(codec); break;
            case INCRBY: output = new IntegerOutput<K, V>(codec); break;
            // INCRBYFLOAT, HINCRBYFLOAT, ZINCRBY and ZSCORE reply with a number in string form,
            // read as a double.
            case INCRBYFLOAT: output = new DoubleOutput<K, V>(codec); break;

            //List
            case BLPOP: output = new KeyValueOutput<K, V>(codec); break;
            case BRPOP: output = new KeyValueOutput<K, V>(codec); break;
            case LPUSH: output = new IntegerOutput<K, V>(codec); break;
            case LINSERT: output = new IntegerOutput<K, V>(codec); break;
            case LLEN: output = new IntegerOutput<K, V>(codec); break;
            // LRANGE returns an ordered array, while SDIFF, SINTER, SMEMBERS and SUNION below
            // return unordered members and use a set output.
            case LRANGE: output = new ValueListOutput<K, V>(codec); break;
            case LPOP: output = new ValueOutput<K, V>(codec);; break;
            case LPUSHX: output = new IntegerOutput<K, V>(codec); break;
            case LREM: output = new IntegerOutput<K, V>(codec); break;
            case LSET: output = new StatusOutput<K, V>(codec); break;
            case LTRIM: output = new StatusOutput<K, V>(codec); break;
            case RPOP: output = new ValueOutput<K, V>(codec); break;
            case RPOPLPUSH: output = new ValueOutput<K, V>(codec); break;
            case RPUSH: output = new IntegerOutput<K, V>(codec); break;
            case RPUSHX: output = new IntegerOutput<K, V>(codec); break;

            //hash
            case HDEL: output = new IntegerOutput<K, V>(codec); break;
            case HEXISTS: output = new BooleanOutput<K, V>(codec); break;
            case HGET: output = new ValueOutput<K, V>(codec); break;
            case HINCRBY: output = new IntegerOutput<K, V>(codec); break;
            case HINCRBYFLOAT: output = new DoubleOutput<K, V>(codec); break;
            case HMSET: output = new StatusOutput<K, V>(codec); break;
            case HSET: output = new BooleanOutput<K, V>(codec); break;
            case HSETNX: output = new BooleanOutput<K, V>(codec); break;

            //HLL
            case PFADD: output = new IntegerOutput<K, V>(codec); break;
            case PFMERGE: output = new StatusOutput<K, V>(codec); break;

            //Set
            case SADD: output = new IntegerOutput<K, V>(codec); break;
            case SCARD: output = new IntegerOutput<K, V>(codec); break;
            case SDIFF: output = new ValueSetOutput<K, V>(codec); break;
            case SDIFFSTORE: output = new IntegerOutput<K, V>(codec); break;
            case SINTER: output = new ValueSetOutput<K, V>(codec); break;
            case SINTERSTORE: output = new IntegerOutput<K, V>(codec); break;
            case SISMEMBER: output = new BooleanOutput<K, V>(codec); break;
            case SMEMBERS: output = new ValueSetOutput<K, V>(codec); break;
            // SPOP and SRANDMEMBER use ValueOutput, matching their single-member reply form.
            case SPOP: output = new ValueOutput<K, V>(codec); break;
            case SRANDMEMBER: output = new ValueOutput<K, V>(codec); break;
            case SREM: output = new IntegerOutput<K, V>(codec); break;
            case SUNION: output = new ValueSetOutput<K, V>(codec); break;
            case SUNIONSTORE: output = new IntegerOutput<K, V>(codec); break;
            // Scans reply with a cursor and a page of elements; ZSCAN's page alternates members
            // and scores, hence its own output type.
            case SSCAN: output = new ScanResultOutput<K, V>(codec); break;

            //Sort set
            case ZADD: output = new BooleanOutput<K, V>(codec); break;
            case ZCARD: output = new IntegerOutput<K, V>(codec); break;
            case ZCOUNT: output = new IntegerOutput<K, V>(codec); break;
            case ZINCRBY: output = new DoubleOutput<K, V>(codec); break;
            // Range queries over a sorted set use ValueZSetOutput; ranks, counts and removal sizes
            // are integers.
            case ZRANGE: output = new ValueZSetOutput<K, V>(codec); break;
            case ZRANGEBYSCORE: output = new ValueZSetOutput<K, V>(codec); break;
            case ZRANK: output = new IntegerOutput<K, V>(codec); break;
            case ZREM: output = new IntegerOutput<K, V>(codec); break;
            case ZREMRANGEBYRANK: output = new IntegerOutput<K, V>(codec); break;
            case ZREMRANGEBYSCORE: output = new IntegerOutput<K, V>(codec); break;
            case ZREVRANGE: output = new ValueZSetOutput<K, V>(codec); break;
            case ZREVRANGEBYSCORE: output = new ValueZSetOutput<K, V>(codec); break;
            case ZREVRANK: output = new IntegerOutput<K, V>(codec); break;
            case ZSCORE: output = new DoubleOutput<K, V>(codec); break;
            case ZSCAN: output = new ScoredValueScanOutput<K, V>(codec); break;
            case ZREMRANGEBYLEX: output = new IntegerOutput<K, V>(codec); break;
            case ZRANGEBYLEX: output = new ValueZSetOutput<K, V>(codec); break;

            //bit
            case BITCOUNT: output = new IntegerOutput<K, V>(codec); break;
            case GETBIT: output = new BooleanOutput<K, V>(codec); break;
            case SETBIT: output = new BooleanOutput<K, V>(codec); break;

            //server
            case WAIT: output = new IntegerOutput<K, V>(codec); break;

            // Any other CommandType falls back to StatusOutput, so a new command whose reply is
            // not a status needs its own case here.
            default:        output = new StatusOutput<K, V>(codec);  break;
        }

        return output;
    }
}
