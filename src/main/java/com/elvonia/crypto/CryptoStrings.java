package com.elvonia.crypto;

import org.apache.commons.codec.binary.Base64;

/**
 * Encoding helpers for strings.
 */


public class CryptoStrings {
	/**
	 * Encodes the string.
	 * 
	 * @param s
	 *            string to encode.
	 * @return the encoded string.
	 */
	public static String encode(String s) {
		return new String(Base64.encodeBase64(s
				.getBytes()));
	}

	/**
	 * Decodes the string if it is in the encoded form, otherwise returns it
	 * unchanged.
	 * 
	 * @param s
	 *            string to decode.
	 * @return Decoded data.
	 */
	public static String decode(String s) {
		// String.getBytes uses the platform default charset. Input failing this check is returned
		// unchanged.
		if (!Base64.isBase64(s.getBytes())) {
			return s;
		}
		return new String(Base64.decodeBase64(s
				.getBytes()));
	}
}
