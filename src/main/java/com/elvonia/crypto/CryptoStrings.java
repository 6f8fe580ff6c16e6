package com.elvonia.crypto;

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
		return new String(org.apache.commons.a.a.a_2.c(s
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
		if (!org.apache.commons.a.a.a_2.a(s.getBytes())) {
			return s;
		}
		return new String(org.apache.commons.a.a.a_2.d(s
				.getBytes()));
	}
}
