/*
 * Hashes a string's UTF-8 bytes with MD5 and returns 32 lower-case hex characters, two per byte.
 */
package com.welrenix.orange.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The lower-case hex MD5 digest of a string, used as cache file names.
 */
public class MD5 {

	public static String toMD5(String str) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// String.valueOf turns a null argument into the text "null", so null hashes like that
			// word instead of throwing.
			byte[] bytes = digest.digest(String.valueOf(str).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// Adding 0x100 forces three hex digits, and dropping the first one keeps a leading
				// zero: byte 0x0a becomes "10a", then "0a".
				sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
