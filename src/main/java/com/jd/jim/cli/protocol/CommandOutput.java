package com.jd.jim.cli.protocol;

import com.jd.jim.cli.exception.SyncReplFailException;
import com.jd.jim.cli.serializer.JimCodec;
import com.jd.jim.cli.util.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Base of every reply parser. {@link JimStateMachine} pushes the parts of one reply into it
 * through the set, multi, setError and complete callbacks; the default callbacks ignore what the
 * subclass does not expect.
 * <br>
 * The ByteBuffers handed in are views into the connection's read buffer, which is reused after
 * the reply, so a subclass must copy what it keeps before the callback returns.
 *
 * @param <K> Key type.
 * @param <V> Value type.
 * @param <T> Result type.
 */
public abstract class CommandOutput<K, V, T> {

    protected JimCodec<K, V> codec;

    /**
     * Holds the result, starting as the value given to the constructor.
     */
    protected T output;

    /**
     * Error text of the server, without the leading '-'
     */
    protected String error;

    public CommandOutput(JimCodec<K, V> codec, T output) {
        this.codec = codec;
        this.output = output;
    }

    public T get() {
        return output;
    }

    /**
     * A bulk reply; null for a nil bulk or a nil array.
     */
    public void set(ByteBuffer bytes) {
    }

    /**
     * A status reply. By default it is handled like a bulk reply.
     */
    public void setStatus(ByteBuffer status) {
        set(status);
    }

    public void set(long integer) {
    }

    public void set(Object object) {
    }

    /**
     * The header of an array reply with count elements.
     */
    public void multi(int count) {
    }

    public void setError(String error) {
        // Keeps only the latest error; a later call replaces it.
        this.error = error;
    }

    public boolean hasError() {
        // Only setError makes this true. The output value may have been set as well.
        return error != null;
    }

    public String getError() {
        return error;
    }

    /**
     * Called each time an element ends. depth is 0 for the whole reply, 1 for an element of the
     * top array, 2 for an element of an array inside it, and so on.
     */
    public void complete(int depth) {
    }

    /**
     * Each subclass shown returns a new output with the same codec and no result.
     */
    public abstract CommandOutput<K, V, T> mirror();

    /**
     * Copies the remaining bytes without moving the buffer. Null gives null.
     */
    protected byte[] toBytes(ByteBuffer bytes) {
        return (byte[]) ByteUtils.getObject(bytes);
    }

    protected String decodeAscii(ByteBuffer bytes) {
        if (bytes == null) {
            return null;
        }
        // Server integers and statuses are ASCII, so no other charset is needed.
        return new String(toBytes(bytes), StandardCharsets.US_ASCII);
    }

    protected Long convertByteBufferToLong(ByteBuffer bytes) {
        if (bytes == null) {
            return null;
        }
        // A nil reply gives null, not 0. Text that is not a whole number, e.g. "1.5", throws
        // NumberFormatException.
        return Long.parseLong(decodeAscii(bytes));
    }

    /**
     * Fails the reply when fewer replicas acknowledged the write than the caller asked for.
     */
    protected <R> void checkSyncNumber(SyncResult<R> reply, int syncNum) {
        // An equal count passes: with syncNum 2, two acknowledgements succeed and one fails. The
        // exception carries the reply, so its result can still be read.
        if (reply.getSyncNumber() < syncNum) {
            throw new SyncReplFailException(String.format("sync replication failed: %d of %d replicas acknowledged",
                    reply.getSyncNumber(), syncNum), reply);
        }
    }
}
