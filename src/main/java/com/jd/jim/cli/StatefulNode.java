package com.jd.jim.cli;

import com.jd.jim.cli.topology.Instance;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A node together with whether it is thought available. It starts available and turns
 * unavailable at most once; the inspector drops it when the node recovers.
 */
public class StatefulNode {

    private final Instance node;
    /**
     * Starts true, and no method shown sets it back to true.
     */
    private final AtomicBoolean available = new AtomicBoolean(true);

    public StatefulNode(Instance node) {
        this.node = node;
    }

    public Instance getNode() {
        return node;
    }

    public boolean isAvailable() {
        return available.get();
    }

    /**
     * Marks the node unavailable after a failed or slow command. Returns true only for the call
     * that changed the state, so only one check starts.
     */
    public boolean changeToUnavailable() {
        // Compare-and-set: of racing callers only the first sees true.
        return available.compareAndSet(true, false);
    }

    /**
     * Marks the node unavailable because its connection went down. Returns true only for the call
     * that changed the state.
     */
    public boolean forceChangeToUnAvailable() {
        // Writes false in every case and returns the previous value, so it is false when the node
        // was already unavailable.
        return available.getAndSet(false);
    }
}
