package com.jd.jim.cli.util.hash;

import com.jd.jim.cli.util.SafeEncoder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The first four bytes of the MD5 digest, little-endian, as an unsigned 32-bit value. Strings are
 * hashed as their UTF-8 bytes.
 */
public class MD5Hash implements Hashing {

	public long hash(final String k) {
		return hash(SafeEncoder.encode(k));
	}

	public long hash(final byte[] bytes) {
		byte[] digest;
		try {
			// MessageDigest is not thread-safe, so each call gets its own.
			digest = MessageDigest.getInstance("MD5").digest(bytes);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		// Masking with 0xffL stops negative bytes from sign-extending; e.g. digest bytes 01 02 03
		// 04 give 0x04030201.
		return (digest[3] & 0xffL) << 24
				| (digest[2] & 0xffL) << 16
				| (digest[1] & 0xffL) << 8
				| (digest[0] & 0xffL);
	}
}
