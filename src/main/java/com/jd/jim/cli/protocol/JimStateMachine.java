package com.jd.jim.cli.protocol;

import io.netty.buffer.ByteBuf;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Consumer;

/**
 * Decoder of RESP2 replies (+status, -error, :integer, $bulk, *array, nested), one reply per
 * {@link #decode} that returns true. The parts are pushed into the command's output as they
 * arrive; a reply cut over several reads is resumed where it stopped, so no part is delivered
 * twice. One instance serves one connection, and {@link #reset()} drops a half-read reply.
 * <ul>
 * <li>An error reply starting with MOVED adds one to the command's movedTimes and does not reach
 * the output, so the same command can be resent; any other reply resets movedTimes.</li>
 * <li>A top-level +QUEUED (a command sent inside MULTI) does not reach the output; the command's
 * result comes later with EXEC's reply, through {@link MultiOutput}.</li>
 * <li>An exception thrown by the output goes to the command's exception; the rest of the reply
 * is still read but no longer delivered, and the connection stays usable.</li>
 * </ul>
 */
public class JimStateMachine {

    private static final String MOVED = "MOVED";

    private static final ByteBuffer QUEUED = ByteBuffer.wrap("QUEUED".getBytes(StandardCharsets.US_ASCII));

    /**
     * Elements still to read of each open array, the innermost last.
     */
    private int[] remaining = new int[8];

    /**
     * Number of open arrays; 0 while at the top level of the reply.
     */
    private int depth;

    /**
     * Set by a top-level MOVED error and applied to movedTimes only when the whole reply has
     * ended.
     */
    private boolean moved;

    private boolean failed;

    public JimStateMachine() {
    }

    /**
     * Reads as much of the command's reply as the buffer holds.
     *
     * @return true once the whole reply has been read, false if more bytes are needed
     */
    public boolean decode(ByteBuf buffer, JimCommand<?, ?, ?> command, CommandOutput<?, ?, ?> output) {
        while (true) {
            int start = buffer.readerIndex();
            if (start >= buffer.writerIndex()) {
                return false;
            }
            // Nothing is consumed until a whole line has arrived, so a cut element is parsed again
            // from its type byte on the next call.
            int lf = buffer.indexOf(start, buffer.writerIndex(), (byte) '\n');
            if (lf < 0) {
                return false;
            }
            // The line of this element is [start + 1, lineEnd), lineEnd being the '\r'.
            int lineEnd = lf - 1;
            byte type = buffer.getByte(start);
            switch (type) {
                case '+': {
                    ByteBuffer status = buffer.nioBuffer(start + 1, lineEnd - start - 1);
                    buffer.readerIndex(lf + 1);
                    // Only a top-level QUEUED is held back; inside an array it is an ordinary
                    // status.
                    if (depth > 0 || !isQueued(status)) {
                        deliver(command, output, o -> o.setStatus(status));
                    }
                    break;
                }
                case '-': {
                    String error = buffer.toString(start + 1, lineEnd - start - 1, StandardCharsets.UTF_8);
                    buffer.readerIndex(lf + 1);
                    // Only a MOVED at top level is held back; one inside an array is delivered
                    // like any other error.
                    if (depth == 0 && error.startsWith(MOVED)) {
                        moved = true;
                    } else {
                        deliver(command, output, o -> o.setError(error));
                    }
                    break;
                }
                case ':': {
                    long integer = readLong(buffer, start + 1, lineEnd);
                    buffer.readerIndex(lf + 1);
                    deliver(command, output, o -> o.set(integer));
                    break;
                }
                case '$': {
                    int length = (int) readLong(buffer, start + 1, lineEnd);
                    if (length < 0) {
                        buffer.readerIndex(lf + 1);
                        deliver(command, output, o -> o.set((ByteBuffer) null));
                        break;
                    }
                    // The bulk and its trailing CRLF must have arrived whole.
                    if (buffer.writerIndex() < lf + 1 + length + 2) {
                        // The reader index is still at the '$', so the header is read again next
                        // time. E.g. "$3" CRLF "foo" CRLF has lf at 3 and needs 3 + 1 + 3 + 2 = 9
                        // bytes.
                        return false;
                    }
                    ByteBuffer bytes = buffer.nioBuffer(lf + 1, length);
                    buffer.readerIndex(lf + 1 + length + 2);
                    deliver(command, output, o -> o.set(bytes));
                    break;
                }
                case '*': {
                    int count = (int) readLong(buffer, start + 1, lineEnd);
                    buffer.readerIndex(lf + 1);
                    // A nil array (*-1) reaches the output as a null bulk.
                    if (count < 0) {
                        deliver(command, output, o -> o.set((ByteBuffer) null));
                        break;
                    }
                    deliver(command, output, o -> o.multi(count));
                    if (count > 0) {
                        push(count);
                        // The array itself has not ended, so the closing loop is skipped; an empty
                        // array ends at once like a scalar.
                        continue;
                    }
                    break;
                }
                default:
                    throw new IllegalStateException("Invalid reply type: " + (char) type);
            }

            // One element has ended at the current depth; close every array it was the last of.
            while (true) {
                // Copied because depth changes below; the output is told the depth of the element
                // that ended, 0 being the whole reply.
                int ended = depth;
                deliver(command, output, o -> o.complete(ended));
                if (depth == 0) {
                    finish(command);
                    return true;
                }
                // E.g. "*2" then ":1", ":2": after ":1" the count drops to 1 and reading goes on;
                // after ":2" it drops to 0, the array closes and complete(0) ends the reply.
                if (--remaining[depth - 1] > 0) {
                    break;
                }
                depth--;
            }
        }
    }

    public void reset() {
        depth = 0;
        moved = false;
        failed = false;
    }

    private void finish(JimCommand<?, ?, ?> command) {
        if (moved) {
            command.getMovedTimes().incrementAndGet();
        } else {
            command.resetMovedTimes();
        }
        reset();
    }

    private void push(int count) {
        // Doubles when full, so nesting depth has no fixed limit.
        if (depth == remaining.length) {
            remaining = Arrays.copyOf(remaining, depth * 2);
        }
        remaining[depth++] = count;
    }

    private boolean isQueued(ByteBuffer status) {
        // ByteBuffer.equals compares the remaining bytes, so only the exact text QUEUED matches.
        return QUEUED.equals(status);
    }

    /**
     * Hands one part of the reply to the output, unless there is none or it has already failed; an
     * exception it throws goes to the command, and the rest of the reply is no longer delivered.
     */
    private void deliver(JimCommand<?, ?, ?> command, CommandOutput<?, ?, ?> output,
            Consumer<CommandOutput<?, ?, ?>> part) {
        if (output == null || failed) {
            return;
        }
        try {
            part.accept(output);
        } catch (RuntimeException e) {
            failed = true;
            command.setException(e);
        }
    }

    private static long readLong(ByteBuf buffer, int from, int to) {
        boolean negative = false;
        int i = from;
        if (i < to && buffer.getByte(i) == '-') {
            negative = true;
            i++;
        }
        if (i >= to) {
            throw new IllegalStateException("Invalid number in reply");
        }
        long value = 0;
        for (; i < to; i++) {
            byte b = buffer.getByte(i);
            if (b < '0' || b > '9') {
                throw new IllegalStateException("Invalid number in reply");
            }
            value = value * 10 + (b - '0');
        }
        return negative ? -value : value;
    }
}
