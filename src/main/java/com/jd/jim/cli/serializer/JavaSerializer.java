/*
 * Turns arbitrary objects into bytes and back with Java's object streams: serialize writes one
 * object into an in-memory buffer, and deserialize reads one back. Any failure, such as a value
 * that isn't Serializable or corrupt input, is wrapped in SerializationException.
 */
package com.jd.jim.cli.serializer;

import com.jd.jim.cli.exception.SerializationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Maps objects to bytes and back with Java serialization, so values must be Serializable; null
 * passes through as null both ways.
 */
public class JavaSerializer implements Serializer<Object> {

    public byte[] serialize(Object value) throws SerializationException {
        if (value == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Closing the object stream flushes its buffered data into bytes, so toByteArray runs
            // only after this block.
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            }
            return bytes.toByteArray();
        } catch (Exception ex) {
            throw new SerializationException("Serialize Object to byte[] exception.", ex);
        }
    }

    public Object deserialize(byte[] bytes) throws SerializationException {
        if (bytes == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            // readObject also loads the object's class, so a class this side lacks fails here and
            // is wrapped too.
            return in.readObject();
        } catch (Exception ex) {
            throw new SerializationException("Deserialize byte[] to Object exception.", ex);
        }
    }
}
