package com.jd.jim.cli;

import java.util.Collections;
import java.util.List;

/**
 * The answer to EXEC: one result per queued command, in the order they were queued. An EXEC that
 * a WATCH aborted (the server answers nil) is built from a null list; it is aborted and has no
 * results.
 */
public class TransactionResult {

    private final List<Object> results;
    private final boolean aborted;

    public TransactionResult(List<Object> results) {
        // Only null means aborted; an empty list is an EXEC that ran no commands.
        this.aborted = results == null;
        // Never null, so callers can iterate without checking isAborted.
        this.results = aborted ? Collections.<Object>emptyList() : results;
    }

    public List<Object> getResults() {
        return results;
    }

    public boolean isAborted() {
        return aborted;
    }
}
