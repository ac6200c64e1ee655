package com.evsanor.pressreader.android.core.hotzone.bloom;

import android.util.Base64;

import java.io.InvalidObjectException;

/**
 * Turns the text of the server's bloom-filter element back into its bytes: the server sends them
 * in Base64.
 */
public final class Decoder {
	private Decoder() {
	}

	public static byte[] decode(String body) throws InvalidObjectException {
		try {
			// Bad Base64 becomes InvalidObjectException, the checked error callers handle.
			return Base64.decode(body.trim(), Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new InvalidObjectException("Bad bloom filter encoding");
		}
	}
}
