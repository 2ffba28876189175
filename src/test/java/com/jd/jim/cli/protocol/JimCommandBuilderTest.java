package com.jd.jim.cli.protocol;

import com.jd.jim.cli.serializer.ByteArrayCodec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Wire bytes and read/write marks of the commands whose rules are easy to get wrong.
 */
public class JimCommandBuilderTest {

    private final JimCommandBuilder<byte[], byte[]> builder =
            new JimCommandBuilder<byte[], byte[]>(null, new ByteArrayCodec(null));

    @Test
    public void writesTheExpectedWireForm() {
        // TimeUnit converted to the command's own unit
        assertEquals(resp("EXPIRE", "k", "120"), wire(builder.expire(b("k"), 2, TimeUnit.MINUTES)));
        assertEquals(resp("PSETEX", "k", "3000", "v"), wire(builder.pSetEx(b("k"), b("v"), 3, TimeUnit.SECONDS)));
        // true is NX, false is XX; the expiry goes as PX milliseconds
        assertEquals(resp("SET", "k", "v", "PX", "2000", "NX"),
                wire(builder.set(b("k"), b("v"), 2, TimeUnit.SECONDS, true)));
        assertEquals(resp("SET", "k", "v", "XX"), wire(builder.set(b("k"), b("v"), false)));
        // max before min, infinite bounds as +inf/-inf
        assertEquals(resp("ZREVRANGEBYSCORE", "k", "+inf", "-inf", "WITHSCORES", "LIMIT", "0", "10"),
                wire(builder.zRevRangeByScoreWithScores(b("k"), Double.POSITIVE_INFINITY,
                        Double.NEGATIVE_INFINITY, 0, 10)));
        // the base arguments, then syncNum and syncTimeout
        assertEquals(resp("SYNCHINCRBY", "k", "f", "5", "1", "100"),
                wire(builder.syncHIncrBy(b("k"), b("f"), 5L, 1, 100)));
        assertEquals(resp("SYNCEXPIRE", "k", "60", "2", "500"),
                wire(builder.syncExpire(b("k"), 1, TimeUnit.MINUTES, 2, 500)));

        JimCommand<byte[], byte[], Object> evalsha = builder.evalsha("abc", ScriptOutputType.MULTI,
                new byte[][] { b("k1"), b("k2") }, true, new byte[][] { b("a1") });
        assertEquals(resp("EVALSHA", "abc", "2", "k1", "k2", "a1"), wire(evalsha));
        assertArrayEquals(b("k1"), evalsha.getKey());

        JimCommand<byte[], byte[], KeyScanResult<byte[]>> scan = builder.scan(b("3-0"),
                ScanOptions.scanOptions().count(5).match("a*").build());
        assertEquals(resp("JIMSCAN", "3-0", "COUNT", "5", "MATCH", "a*"), wire(scan));
        assertNull(scan.getKey());

        JimCommand<byte[], byte[], Long> idle = builder.objectIdletime(b("k"));
        assertEquals(resp("OBJECT", "IDLETIME", "k"), wire(idle));
        assertArrayEquals(b("k"), idle.getKey());
    }

    @Test
    public void marksReadsAndWrites() {
        JimCommand.ReadOrWrite read = JimCommand.ReadOrWrite.Read;
        JimCommand.ReadOrWrite write = JimCommand.ReadOrWrite.Write;
        assertEquals(read, builder.get(b("k")).getReadOrWrite());
        assertEquals(read, builder.mGet(b("a"), b("b")).getReadOrWrite());
        assertEquals(read, builder.hGetAll(b("k")).getReadOrWrite());
        assertEquals(read, builder.zRangeByScore(b("k"), 0, 1).getReadOrWrite());
        assertEquals(read, builder.sScan(b("k"), 0, null).getReadOrWrite());
        assertEquals(write, builder.set(b("k"), b("v")).getReadOrWrite());
        assertEquals(write, builder.lPop(b("k")).getReadOrWrite());
        assertEquals(write, builder.syncSet(b("k"), b("v"), 1, 100).getReadOrWrite());
        assertEquals(write, builder.evalsha("abc", ScriptOutputType.VALUE, new byte[][] { b("k") }, false,
                new byte[0][]).getReadOrWrite());
        assertEquals(read, builder.evalsha("abc", ScriptOutputType.VALUE, new byte[][] { b("k") }, true,
                new byte[0][]).getReadOrWrite());
    }

    private static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String wire(JimCommand<?, ?, ?> command) {
        ByteBuf buf = Unpooled.buffer();
        command.encode(buf);
        return buf.toString(StandardCharsets.UTF_8);
    }

    private static String resp(String... parts) {
        StringBuilder sb = new StringBuilder("*").append(parts.length).append("\r\n");
        for (String part : parts) {
            sb.append('$').append(b(part).length).append("\r\n").append(part).append("\r\n");
        }
        return sb.toString();
    }
}
