/*
 * Defines string constants "get" and "strLen", matching two command method names.
 */
package com.jd.jim.cli.cache;

public class CacheConstant {
    public static final String GET_METHOD = "get";
    public static final String STRLEN_METHOD = "strLen";
}
