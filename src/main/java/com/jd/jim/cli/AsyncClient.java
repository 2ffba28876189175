package com.jd.jim.cli;

import com.jd.jim.cli.command.AsyncCommandsForBinary;
import com.jd.jim.cli.command.AsyncCommandsForObject;
import com.jd.jim.cli.command.AsyncCommandsForString;

import java.util.List;
import java.util.Set;

/**
 * Sends each command at once and returns its future. Commands are routed as in Cluster.
 */
public interface AsyncClient extends AsyncCommandsForString, AsyncCommandsForBinary, AsyncCommandsForObject {

    /**
     * One future per key, in the order of the keys.
     */
    List<JimFuture<String>> mGet(String... keys);

    /**
     * Byte keys keep the same rule: one future per key, in key order.
     */
    List<JimFuture<byte[]>> mGet(byte[]... keys);

    /**
     * The keys of the set operations must lie on one shard (a shared key tag).
     */
    JimFuture<Set<String>> sInter(String... keys);

    /**
     * Same single-shard rule as the String form, and it holds for every set operation below.
     */
    JimFuture<Set<byte[]>> sInter(byte[]... keys);

    JimFuture<Set<String>> sUnion(String... keys);

    JimFuture<Set<byte[]>> sUnion(byte[]... keys);

    JimFuture<Set<String>> sDiff(String... keys);

    JimFuture<Set<byte[]>> sDiff(byte[]... keys);
}
