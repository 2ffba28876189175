package com.jd.jim.cli;

import com.jd.jim.cli.serializer.Serializer;

/**
 * Parameters a caller hands over to build a client. The serializers turn String and Object values
 * into bytes; they are read once, when the client's context is built.
 */
public abstract class UserParam {

    private Serializer<String> stringSerializer;
    private Serializer<Object> objectSerializer;

    public Serializer<String> getStringSerializer() {
        return stringSerializer;
    }

    /**
     * Read only when the context is built, so a change afterwards does not reach a built client.
     */
    public void setStringSerializer(Serializer<String> stringSerializer) {
        this.stringSerializer = stringSerializer;
    }

    public Serializer<Object> getObjectSerializer() {
        return objectSerializer;
    }

    /**
     * DefaultUserParam sets a shared default here; the same read-once rule applies.
     */
    public void setObjectSerializer(Serializer<Object> objectSerializer) {
        this.objectSerializer = objectSerializer;
    }

    /**
     * Throws when a required parameter is missing or invalid.
     */
    protected abstract void check();
}
