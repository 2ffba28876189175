/*
 * Stores and fetches arbitrary Java objects by string key; results need casting.
 */
package com.jd.jim.cli.command;

public interface CommandsForObject {
	Object getObject(String key);

	void setObject(String key, Object object);
}
