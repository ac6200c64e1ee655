package com.evsanor.pressreader.android.core.hotzone.bloom;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A read-only Bloom filter over a bit array that the server built: it answers whether an entry
 * (a hot-zone access point's MAC address) may be in the set. False positives happen at about the
 * given rate; an entry the server put in is never missed.
 *
 * Bit i of the array is bit (i % 8) of byte i / 8, lowest bit first. An entry sets the bits
 * |h1 + j * h2| % size for j = 0 .. hashCount-1, where h1 and h2 are the first two big-endian ints
 * of the entry's MD5 digest, and hashCount = round(-ln(fpp) / ln 2), at least 1.
 */
public final class BloomFilter {
	private final byte[] bits;
	private final long size;
	private final int hashCount;
	/** How many entries the server put in. */
	public final int count;

	public BloomFilter(byte[] data, int count, double fpp) {
		this.bits = data;
		// Size in bits is a long, so arrays over 256 MiB do not overflow int.
		this.size = data.length * 8L;
		this.count = count;
		this.hashCount = hashCount(fpp);
	}

	public static int hashCount(double fpp) {
		// With fpp 0.01, -ln 0.01 / ln 2 = 6.64 rounds to 7 hashes; an fpp of 0.5 or more gives 1.
		return Math.max(1, (int) Math.round(-Math.log(fpp) / Math.log(2)));
	}

	public boolean mightContain(byte[] entry) {
		// An empty array holds nothing; without this check the % size below would divide by zero.
		if (size == 0) {
			return false;
		}
		for (long index : indexes(entry, hashCount, size)) {
			// Lowest bit first within a byte: index 10 is bit 2 of byte 1.
			if ((bits[(int) (index / 8)] & (1 << (index % 8))) == 0) {
				return false;
			}
		}
		return true;
	}

	/** The bits an entry sets in a filter of this many bits. */
	public static long[] indexes(byte[] entry, int hashCount, long size) {
		byte[] digest;
		try {
			digest = MessageDigest.getInstance("MD5").digest(entry);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		long h1 = readInt(digest, 0);
		long h2 = readInt(digest, 4);
		long[] indexes = new long[hashCount];
		for (int j = 0; j < hashCount; j++) {
			// The signed ints are widened to long, so h1 + j * h2 can't overflow and abs is never
			// negative. These steps must match how the server set the bits.
			indexes[j] = Math.abs(h1 + j * h2) % size;
		}
		return indexes;
	}

	private static int readInt(byte[] b, int offset) {
		return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16) | ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
	}
}
