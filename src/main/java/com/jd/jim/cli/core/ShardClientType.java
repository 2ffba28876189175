/*
 * Lists three shard client kinds as plain strings: for each, a synchronous class name, an
 * asynchronous class name and the name of the supplier method that returns it.
 */
package com.jd.jim.cli.core;

public enum ShardClientType {
    /**
     * Each method name matches an accessor of ShardClientSupplier. The command client has no
     * constant here.
     */
    shardClientForString("ShardClientForString", "AsyncShardClientForString", "shardClientForString"), shardClientForBinary("ShardClientForBinary", "AsyncShardClientForBinary", "shardClientForBinary"), shardClientForObject("ShardClientForObject", "AsyncShardClientForObject", "shardClientForObject");

    private String className;
    private String asyncClassName;
    private String methodName;

    ShardClientType(String className, String asyncClassName, String methodName) {
        this.className = className;
        this.asyncClassName = asyncClassName;
        this.methodName = methodName;
    }

    public String getClassName() {
        return className;
    }

    public String getAsyncClassName() {
        return asyncClassName;
    }

    public String getMethodName() {
        return methodName;
    }
}
