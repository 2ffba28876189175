/*
 * Converts values of type T to byte arrays and back, failing with SerializationException.
 */
package com.jd.jim.cli.serializer;

import com.jd.jim.cli.exception.SerializationException;

public interface Serializer<T> {
    byte[] serialize(T value) throws SerializationException;

    T deserialize(byte[] bytes) throws SerializationException;
}
