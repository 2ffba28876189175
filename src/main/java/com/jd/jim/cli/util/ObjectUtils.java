/*
 * Declares a public class with no fields or methods.
 */
package com.jd.jim.cli.util;

public class ObjectUtils {

}
