/*
 * Pairs a minute string with a command name as the map key of per-command statistics. equals and
 * hashCode both use the two fields and allow nulls, so two keys with the same minute and command
 * share one entry.
 */
package com.jd.jim.cli.monitor;

/**
 * Minute plus command, the key of the per-command statistics. Equal when both parts are equal.
 */
class Key {
    private final String currentMinute;
    private final String command;

    Key(String currentMinute, String command) {
        this.currentMinute = currentMinute;
        this.command = command;
    }

    public String getCurrentMinute() {
        return currentMinute;
    }

    public String getCommand() {
        return command;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Requires the exact class, so an instance of a subclass never equals a Key.
        if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }
        Key other = (Key) obj;
        return (currentMinute == null ? other.currentMinute == null : currentMinute.equals(other.currentMinute))
                && (command == null ? other.command == null : command.equals(other.command));
    }

    @Override
    public int hashCode() {
        int result = currentMinute == null ? 0 : currentMinute.hashCode();
        // A null part counts as 0. For example, a null minute leaves just the command's hash.
        return 31 * result + (command == null ? 0 : command.hashCode());
    }
}
