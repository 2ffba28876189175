package com.jd.jim.cli.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Records the current call stack on demand, by way of a Throwable snapshot, and prints it.
 */
public class ThrowableCallStack implements CallStack {
    private final String message;
    /**
     * Volatile so a snapshot taken on one thread is seen on another.
     */
    private volatile Snapshot snapshot;

    /**
     * @param message headline printed above the stack; null gives "Call stack"
     * @param fillInNow whether to record the stack already in the constructor
     */
    public ThrowableCallStack(String message, boolean fillInNow) {
        this.message = message == null ? "Call stack" : message;
        if (fillInNow) {
            fillInStackTrace();
        }
    }

    /**
     * Prints the recorded stack; returns false when nothing is recorded.
     */
    @Override
    public boolean printStackTrace(PrintWriter printWriter) {
        // Read once, so a concurrent clear() cannot null it between the check and the print.
        Snapshot current = snapshot;
        if (current == null) {
            return false;
        }
        current.printStackTrace(printWriter);
        printWriter.flush();
        return true;
    }

    /**
     * The recorded stack as text, or an empty string when nothing is recorded.
     */
    public String printStackStrace() {
        StringWriter writer = new StringWriter();
        printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    @Override
    public void fillInStackTrace() {
        // The stack is captured when the Throwable is built; each call replaces the earlier
        // snapshot.
        snapshot = new Snapshot(message);
    }

    @Override
    public void clear() {
        snapshot = null;
    }

    private static class Snapshot extends Throwable {
        private static final long serialVersionUID = 1L;

        Snapshot(String message) {
            super(message);
        }

        @Override
        public String toString() {
            // Prints the headline without the class name.
            return getMessage();
        }
    }
}
