package com.jd.jim.cli.protocol;

import com.jd.jim.cli.serializer.JimCodec;

import java.nio.ByteBuffer;

/**
 * Status output, e.g. OK or PONG. A bulk reply is read as ASCII text as well, and an integer as
 * its decimal text, since this is also the output of commands without an output of their own.
 *
 * @param <K> Key type.
 * @param <V> Value type.
 */
public class StatusOutput<K, V> extends CommandOutput<K, V, String> {

    public StatusOutput(JimCodec<K, V> codec) {
        // Output stays null until a status, bulk or integer is set.
        super(codec, null);
    }

    @Override
    public void set(ByteBuffer bytes) {
        output = decodeAscii(bytes);
    }

    @Override
    public void set(long integer) {
        // E.g. 42 gives "42" and -7 gives "-7".
        output = Long.toString(integer);
    }

    @Override
    public CommandOutput<K, V, String> mirror() {
        return new StatusOutput<K, V>(codec);
    }
}
