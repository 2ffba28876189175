/*
 * Encodes commands from JimCommandBuilder into a Netty buffer and compares the bytes with a RESP
 * array built by resp. Each case checks argument order and time-unit conversion, and some also
 * check which argument getKey reports.
 */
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
 * Wire bytes of the commands whose rules are easy to get wrong.
 */
public class JimCommandBuilderTest {

    /**
     * With the byte-array codec, each argument's wire bytes equal the UTF-8 of the b(...) string
     * passed in.
     */
    private final JimCommandBuilder<byte[], byte[]> builder =
            new JimCommandBuilder<byte[], byte[]>(null, new ByteArrayCodec(null));

    @Test
    public void writesTheExpectedWireForm() {
        // TimeUnit converted to the command's own unit
        assertEquals(resp("EXPIRE", "k", "120"), wire(builder.expire(b("k"), 2, TimeUnit.MINUTES)));
        // PSETEX takes milliseconds: 3 s becomes 3000, written before the value.
        assertEquals(resp("PSETEX", "k", "3000", "v"), wire(builder.pSetEx(b("k"), b("v"), 3, TimeUnit.SECONDS)));
        // the base arguments, then syncNum and syncTimeout
        assertEquals(resp("SYNCHINCRBY", "k", "f", "5", "1", "100"),
                wire(builder.syncHIncrBy(b("k"), b("f"), 5L, 1, 100)));
        // 1 minute becomes 60 seconds, followed by syncNum 2 and syncTimeout 500.
        assertEquals(resp("SYNCEXPIRE", "k", "60", "2", "500"),
                wire(builder.syncExpire(b("k"), 1, TimeUnit.MINUTES, 2, 500)));

        JimCommand<byte[], byte[], Object> evalsha = builder.evalsha("abc", ScriptOutputType.MULTI,
                new byte[][] { b("k1"), b("k2") }, true, new byte[][] { b("a1") });
        // The key count 2 comes before the keys, then the arguments.
        assertEquals(resp("EVALSHA", "abc", "2", "k1", "k2", "a1"), wire(evalsha));
        // getKey reports the first script key.
        assertArrayEquals(b("k1"), evalsha.getKey());

        JimCommand<byte[], byte[], KeyScanResult<byte[]>> scan = builder.scan(b("3-0"),
                ScanOptions.scanOptions().count(5).match("a*").build());
        // The cursor bytes are written as given, followed by COUNT 5 and MATCH a*.
        assertEquals(resp("JIMSCAN", "3-0", "COUNT", "5", "MATCH", "a*"), wire(scan));
        // A scan carries no key.
        assertNull(scan.getKey());

        JimCommand<byte[], byte[], Long> idle = builder.objectIdletime(b("k"));
        assertEquals(resp("OBJECT", "IDLETIME", "k"), wire(idle));
        // The key is the third wire argument, yet getKey still reports it.
        assertArrayEquals(b("k"), idle.getKey());
    }

    private static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Encodes into a fresh buffer and reads it back as text for readable comparison.
     */
    private static String wire(JimCommand<?, ?, ?> command) {
        ByteBuf buf = Unpooled.buffer();
        command.encode(buf);
        return buf.toString(StandardCharsets.UTF_8);
    }

    private static String resp(String... parts) {
        // Example: resp("EXPIRE","k","120") gives *3, then $6 EXPIRE, $1 k and $3 120, each
        // followed by CRLF; lengths count bytes, not chars.
        StringBuilder sb = new StringBuilder("*").append(parts.length).append("\r\n");
        for (String part : parts) {
            sb.append('$').append(b(part).length).append("\r\n").append(part).append("\r\n");
        }
        return sb.toString();
    }
}
