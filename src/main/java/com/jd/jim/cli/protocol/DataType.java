package com.jd.jim.cli.protocol;

/**
 * The type of the value stored at a key, as the TYPE command names it.
 */
public enum DataType {
    NONE("none"),
    STRING("string"),
    LIST("list"),
    SET("set"),
    ZSET("zset"),
    HASH("hash");

    /**
     * Lowercase, as TYPE replies.
     */
    private final String code;

    DataType(String code) {
        this.code = code;
    }

    /**
     * The type for a reply of TYPE, ignoring case; null for null or an unknown name.
     */
    public static DataType fromCode(String code) {
        for (DataType type : values()) {
            // equalsIgnoreCase returns false for a null argument, so null reaches the final
            // return.
            if (type.code.equalsIgnoreCase(code)) {
                return type;
            }
        }
        // An unknown type name is not an error here; callers must handle null.
        return null;
    }
}
