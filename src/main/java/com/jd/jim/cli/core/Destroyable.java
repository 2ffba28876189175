/*
 * Declares one no-argument destroy() operation for implementing types to provide.
 */
package com.jd.jim.cli.core;

public interface Destroyable {
	public void destroy();
}
