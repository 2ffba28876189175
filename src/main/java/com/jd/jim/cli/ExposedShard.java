/*
 * Holds the view of one shard: its inclusive bucket range, its master node and its readable nodes.
 * equals and hashCode use all four fields, so a HashSet of shards keeps one copy of each.
 */
package com.jd.jim.cli;

import java.util.List;
import java.util.Objects;

/**
 * What a caller may see of a shard: its bucket range [from, to] and its nodes as "host:port".
 * Shards with the same range and nodes are equal.
 */
public class ExposedShard {

    private final int from;
    private final int to;
    private final String master;
    private final List<String> readableNodes;

    public ExposedShard(int from, int to, String master, List<String> readableNodes) {
        this.from = from;
        this.to = to;
        this.master = master;
        // The list is stored as passed, so later changes the caller makes to it show through
        // getReadableNodes and also change equality and the hash.
        this.readableNodes = readableNodes;
    }

    public int getFrom() {
        return from;
    }

    public int getTo() {
        return to;
    }

    public String getMaster() {
        return master;
    }

    public List<String> getReadableNodes() {
        return readableNodes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ExposedShard that = (ExposedShard) o;
        return from == that.from
                && to == that.to
                && Objects.equals(master, that.master)
                && Objects.equals(readableNodes, that.readableNodes);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, which keeps the two consistent for
        // hash-based sets and maps.
        return Objects.hash(from, to, master, readableNodes);
    }

    @Override
    public String toString() {
        // Prints, for example, ExposedShard[0-511, master=host:port, readableNodes=[host:port]].
        return "ExposedShard[" + from + "-" + to + ", master=" + master + ", readableNodes=" + readableNodes + "]";
    }
}
