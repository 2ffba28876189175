/*
 * Feeds RESP reply text to JimStateMachine the way a connection would. feed appends to one shared
 * buffer and decodes for a single command, returning true only once that command's reply is
 * complete. The first test covers a reply split over three writes, nested arrays including an
 * empty one, and nil bulks. The second covers a plain error, and a MOVED reply that only
 * increments the command's moved counter and leaves the output clean, so the same command's next
 * reply fills it.
 */
package com.jd.jim.cli.protocol;

import com.jd.jim.cli.serializer.ByteArrayCodec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The reply decoder's rules, fed the way CommandHandler feeds it: bytes appended to one buffer,
 * the head command decoded until its reply is whole.
 */
public class JimStateMachineTest {

    private final ByteArrayCodec codec = new ByteArrayCodec(null);
    private final JimStateMachine jsm = new JimStateMachine();
    /**
     * Shared by every command in a test, so bytes left unread would leak into the next case.
     */
    private final ByteBuf buffer = Unpooled.buffer();

    @Test
    public void decodesSplitNestedAndNilReplies() {
        // A reply cut over three reads: nothing is delivered twice, the nil bulk stays a null
        JimCommand<byte[], byte[], List<byte[]>> list = command(new ValueListOutput<byte[], byte[]>(codec));
        // The first chunk stops inside the first bulk, so decode returns false and must keep its
        // partial progress.
        assertFalse(feed(list, "*3\r\n$3\r\nfo"));
        // This chunk completes "foo", carries the nil and ends on a bulk header with no CRLF yet.
        assertFalse(feed(list, "o\r\n$-1\r\n$3"));
        assertTrue(feed(list, "\r\nbar\r\n"));
        List<byte[]> values = list.getOutput().get();
        assertEquals(3, values.size());
        assertArrayEquals(b("foo"), values.get(0));
        // $-1 becomes a null element, not an empty array.
        assertNull(values.get(1));
        assertArrayEquals(b("bar"), values.get(2));
        // Completed replies are discarded, and nothing was left unread.
        assertFalse(buffer.isReadable());

        // Nested arrays, an empty one included, with every element type
        JimCommand<byte[], byte[], List<Object>> nested = command(new NestedMultiOutput<byte[], byte[]>(codec));
        // The top array holds integer 1, a two-element array [OK, empty array], and bulk hi.
        assertTrue(feed(nested, "*3\r\n:1\r\n*2\r\n+OK\r\n*0\r\n$2\r\nhi\r\n"));
        List<Object> result = nested.getOutput().get();
        assertEquals(3, result.size());
        // Integers decode as Long, status lines as String and bulks as byte[].
        assertEquals(1L, result.get(0));
        assertEquals(Arrays.<Object>asList("OK", Arrays.asList()), result.get(1));
        assertArrayEquals(b("hi"), (byte[]) result.get(2));

        // A nil bulk at the top
        JimCommand<byte[], byte[], byte[]> nil = command(new ValueOutput<byte[], byte[]>(codec));
        assertTrue(feed(nil, "$-1\r\n"));
        assertNull(nil.getOutput().get());
        // A nil reply is not an error.
        assertNull(nil.getException());
    }

    @Test
    public void keepsMovedOutOfTheOutputAndResetsItAfterwards() {
        JimCommand<byte[], byte[], String> error = command(new StatusOutput<byte[], byte[]>(codec));
        assertTrue(feed(error, "-ERR wrong kind of value\r\n"));
        // The error text is stored without its leading minus sign.
        assertEquals("ERR wrong kind of value", error.getError());
        // An ordinary error does not count as a redirect.
        assertEquals(0, error.getMovedTimes().get());

        // The redirect only counts; the same command resent then gets its real reply
        JimCommand<byte[], byte[], String> moved = command(new StatusOutput<byte[], byte[]>(codec));
        // Decoding still finishes on a MOVED line.
        assertTrue(feed(moved, "-MOVED 12 127.0.0.1:7001\r\n"));
        assertEquals(1, moved.getMovedTimes().get());
        // The redirect is not recorded as the command's error, and no value is set.
        assertFalse(moved.getOutput().hasError());
        assertNull(moved.getOutput().get());
        assertTrue(feed(moved, "+OK\r\n"));
        // The counter goes back to 0 once the real reply arrives.
        assertEquals(0, moved.getMovedTimes().get());
        assertEquals("OK", moved.getOutput().get());
    }

    private <T> JimCommand<byte[], byte[], T> command(CommandOutput<byte[], byte[], T> output) {
        return new JimCommand<byte[], byte[], T>(null, CommandType.SET, output, null);
    }

    /**
     * Bytes are only appended, so a partial reply stays in the buffer for the next call.
     */
    private boolean feed(JimCommand<?, ?, ?> command, String bytes) {
        buffer.writeBytes(b(bytes));
        boolean done = jsm.decode(buffer, command, command.getOutput());
        if (done) {
            // Read bytes are dropped only after a whole reply, never in the middle of one.
            buffer.discardReadBytes();
        }
        return done;
    }

    private static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
