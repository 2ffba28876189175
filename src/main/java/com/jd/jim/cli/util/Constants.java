/*
 * Server error text for AUTH sent when no password is configured.
 */
package com.jd.jim.cli.util;

/**
 * Constants definition
 */
public interface Constants {
    public static final String NO_PASSWORD_IS_SET = "ERR Client sent AUTH, but no password is set";
}
