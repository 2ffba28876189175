/*
 * Maps a case-insensitive algorithm name to one of the two shared Hashing instances; any other
 * name, including null, throws IllegalArgumentException.
 */
package com.jd.jim.cli.util.hash;

import org.apache.commons.lang3.StringUtils;

public abstract class HashingFactory {

	public static Hashing get(String algo){
		if(StringUtils.equalsIgnoreCase("MurmurHash", algo)){
			return Hashing.MURMUR_HASH;
		}else if(StringUtils.equalsIgnoreCase("MD5", algo)){
			return Hashing.MD5;
		}
		throw new IllegalArgumentException("hashAlgo should be 'MurmurHash' or 'MD5'.");
	}
}
