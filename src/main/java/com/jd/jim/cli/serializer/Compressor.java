/*
 * Compresses and decompresses whole byte arrays, reporting any failure through CompressException.
 */
package com.jd.jim.cli.serializer;

import com.jd.jim.cli.exception.CompressException;

public interface Compressor {
    byte[] compress(byte[] bytes) throws CompressException;

    byte[] decompress(byte[] bytes) throws CompressException;
}
