/*
 * Hashes keys to 64-bit values: whole 8-byte blocks are mixed one by one, the trailing bytes are
 * folded in last, and a final mix spreads the bits.
 */
package com.jd.jim.cli.util.hash;

import com.jd.jim.cli.util.SafeEncoder;

/**
 * MurmurHash2, 64-bit variant (MurmurHash64A), over the bytes read little-endian, with a fixed
 * seed. Strings are hashed as their UTF-8 bytes. Routing uses the low 32 bits.
 */
public class MurmurHash implements Hashing {

	private static final long SEED = 0x1234ABCDL;
	private static final long M = 0xc6a4a7935bd1e995L;
	private static final int R = 47;

	public long hash(final String k) {
		return hash(SafeEncoder.encode(k));
	}

	public long hash(final byte[] data) {
		// A null array throws NullPointerException here.
		int length = data.length;
		long h = SEED ^ (length * M);

		// Whole 8-byte blocks; e.g. 13 bytes give one block and a 5-byte tail starting at index 8.
		int blocks = length >>> 3;
		for (int i = 0; i < blocks; i++) {
			int off = i << 3;
			long k = (data[off] & 0xffL)
					| (data[off + 1] & 0xffL) << 8
					| (data[off + 2] & 0xffL) << 16
					| (data[off + 3] & 0xffL) << 24
					| (data[off + 4] & 0xffL) << 32
					| (data[off + 5] & 0xffL) << 40
					| (data[off + 6] & 0xffL) << 48
					| (data[off + 7] & 0xffL) << 56;
			k *= M;
			k ^= k >>> R;
			k *= M;
			h ^= k;
			h *= M;
		}

		int tail = blocks << 3;
		// Cases fall through with no break: a 3-byte tail folds in bytes 2, 1 and 0, then
		// multiplies once; an empty tail skips the multiply.
		switch (length & 7) {
		case 7:
			h ^= (data[tail + 6] & 0xffL) << 48;
		case 6:
			h ^= (data[tail + 5] & 0xffL) << 40;
		case 5:
			h ^= (data[tail + 4] & 0xffL) << 32;
		case 4:
			h ^= (data[tail + 3] & 0xffL) << 24;
		case 3:
			h ^= (data[tail + 2] & 0xffL) << 16;
		case 2:
			h ^= (data[tail + 1] & 0xffL) << 8;
		case 1:
			h ^= data[tail] & 0xffL;
			h *= M;
		default:
			break;
		}

		h ^= h >>> R;
		h *= M;
		h ^= h >>> R;
		return h;
	}
}
