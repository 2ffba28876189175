package com.jd.jim.cli.protocol;

import java.nio.charset.StandardCharsets;

/**
 * Keywords written among a command's arguments. The constant name is the keyword on the wire.
 */
public enum CommandKeyword implements ProtocolKeyword {

    /**
     * Renaming a constant changes what is sent to the server, since name() is the wire text.
     */
    COUNT, IDLETIME, LIMIT, LOAD, MATCH, NX, PX, WITHSCORES, XX;

    /**
     * ASCII bytes of the name, encoded once per constant
     */
    private final byte[] bytes;

    CommandKeyword() {
        bytes = name().getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public byte[] getBytes() {
        // Every caller gets the same array, so it must not be written to.
        return bytes;
    }
}
