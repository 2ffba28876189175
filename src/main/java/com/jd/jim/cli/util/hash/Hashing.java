/*
 * Declares string and byte-array hashing to a long, with two shared instances.
 */
package com.jd.jim.cli.util.hash;

public interface Hashing {

	public static final Hashing MURMUR_HASH = new MurmurHash();

	public static final Hashing MD5 = new MD5Hash();

	long hash(final String k);

	long hash(final byte[] bytes);
	
}
