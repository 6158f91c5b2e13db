/*
 * Hex-encodes MD5 digests in lower case, with a lookup table shared by md5 and FileMd5Utils.
 */
package com.dalrerio.mobile.mall.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * @return the MD5 digest of the bytes as lower-case hex
	 */
	public static String md5(byte[] bytes) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(bytes));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String toHex(byte[] digest) {
		char[] hex = new char[digest.length * 2];
		for (int i = 0; i < digest.length; i++) {
			// For the byte 0xa5 (-91) the arithmetic shift gives -6, which & 0xf turns into 10, or
			// 'a'; the low nibble gives 5, so the pair is "a5". The mask undoes the sign
			// extension.
			hex[i * 2] = HEX[(digest[i] >> 4) & 0xf];
			hex[i * 2 + 1] = HEX[digest[i] & 0xf];
		}
		return new String(hex);
	}
}
