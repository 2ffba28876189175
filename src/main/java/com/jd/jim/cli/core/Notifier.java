/*
 * Declares a single callback, notifySlotsMoved, for reacting when slots move.
 */
package com.jd.jim.cli.core;

public interface Notifier {
    void notifySlotsMoved();
}
