/*
 * Declares asynchronous storage and retrieval of Java objects under string keys.
 */
package com.jd.jim.cli.command;

import com.jd.jim.cli.JimFuture;

public interface AsyncCommandsForObject {

	JimFuture<Object> getObject(String key);

    JimFuture<String> setObject(String key, Object val);

}
