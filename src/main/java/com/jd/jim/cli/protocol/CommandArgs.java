package com.jd.jim.cli.protocol;

import com.jd.jim.cli.serializer.JimCodec;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/**
 * The arguments of a command after its name, kept already framed as RESP bulk strings
 * ($len\r\n bytes \r\n). {@link JimCommand#encode} writes the array header and the name, then
 * {@link #buffer()}.
 *
 * @param <K> Key type.
 * @param <V> Value type.
 */
public class CommandArgs<K, V> {

    /**
     * Each bulk string ends both its length line and its data with this pair.
     */
    private static final byte[] CRLF = "\r\n".getBytes(StandardCharsets.US_ASCII);

    private final JimCodec<K, V> codec;

    private byte[] bytes;

    private int length;

    private int count;

    private K firstKey;

    private boolean hasFirstKey;

    private boolean readOnly;

    public CommandArgs(JimCodec<K, V> codec) {
        this.codec = codec;
        // This is the starting capacity; ensureCapacity grows it as arguments are added.
        this.bytes = new byte[64];
    }

    /**
     * The first key added is the one the command is routed by.
     */
    public CommandArgs<K, V> addKey(K key) {
        // This uses a flag rather than a null check, so a null first key still counts and no later
        // key can replace it.
        if (!hasFirstKey) {
            firstKey = key;
            hasFirstKey = true;
        }
        return add(codec.encodeKey(key));
    }

    public CommandArgs<K, V> addKeys(K... keys) {
        for (K key : keys) {
            addKey(key);
        }
        return this;
    }

    public CommandArgs<K, V> addValue(V value) {
        return add(codec.encodeValue(value));
    }

    public CommandArgs<K, V> addValues(V... values) {
        for (V value : values) {
            addValue(value);
        }
        return this;
    }

    /**
     * Adds key, value, key, value ... in the map's order.
     */
    public CommandArgs<K, V> add(Map<K, V> map) {
        for (Map.Entry<K, V> entry : map.entrySet()) {
            addKey(entry.getKey());
            addValue(entry.getValue());
        }
        return this;
    }

    public CommandArgs<K, V> add(String s) {
        // UTF-8 is used, so the length prefix counts bytes, not chars; "é" is sent as $2.
        return add(s.getBytes(StandardCharsets.UTF_8));
    }

    public CommandArgs<K, V> add(long n) {
        return add(Long.toString(n).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Written in Java's form, e.g. 1.0, 2.5E10 or -Infinity, which the server parses as well.
     */
    public CommandArgs<K, V> add(double n) {
        return add(Double.toString(n).getBytes(StandardCharsets.US_ASCII));
    }

    public CommandArgs<K, V> add(ProtocolKeyword keyword) {
        return add(keyword.getBytes());
    }

    public CommandArgs<K, V> add(byte[] raw) {
        // setReadOnly sets this flag once the command is made; mirror() gives a copy that can be
        // changed again.
        if (readOnly) {
            throw new IllegalStateException("Arguments of a created command can not be changed");
        }
        // For example, raw "ab" becomes $2\r\nab\r\n, which is 8 bytes. An empty array becomes
        // $0\r\n\r\n.
        write((byte) '$');
        write(Integer.toString(raw.length).getBytes(StandardCharsets.US_ASCII));
        write(CRLF);
        write(raw);
        write(CRLF);
        // One per argument, however many bytes it took.
        count++;
        return this;
    }

    public void setReadOnly() {
        this.readOnly = true;
    }

    /**
     * Number of arguments, the command name not included.
     */
    public int count() {
        return count;
    }

    /**
     * A fresh view over the encoded arguments on each call, so a resent command is encoded again
     * from the start.
     */
    public ByteBuffer buffer() {
        // Wraps without copying, with position 0 and limit length. A write through the buffer
        // reaches these arguments.
        return ByteBuffer.wrap(bytes, 0, length);
    }

    public K getFirstKey() {
        return firstKey;
    }

    /**
     * A writable copy with the same arguments and first key.
     */
    public CommandArgs<K, V> mirror() {
        CommandArgs<K, V> copy = new CommandArgs<K, V>(codec);
        // Only the used bytes are copied. readOnly is not copied, so the copy accepts further
        // arguments.
        copy.bytes = Arrays.copyOf(bytes, length);
        copy.length = length;
        copy.count = count;
        copy.firstKey = firstKey;
        copy.hasFirstKey = hasFirstKey;
        return copy;
    }

    private void write(byte b) {
        ensureCapacity(1);
        bytes[length++] = b;
    }

    private void write(byte[] b) {
        ensureCapacity(b.length);
        System.arraycopy(b, 0, bytes, length, b.length);
        length += b.length;
    }

    private void ensureCapacity(int more) {
        if (length + more > bytes.length) {
            // Grows to double the size, or straight to the need when one write is larger than
            // that. With 60 of 64 bytes used and 200 more, the array becomes 260 bytes.
            bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, length + more));
        }
    }
}
