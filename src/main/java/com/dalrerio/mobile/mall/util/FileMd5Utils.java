/*
 * Computes the MD5 of a file's content by streaming it through a MessageDigest in 4096-byte reads,
 * then hex-encodes the result with MD5.toHex, so a large file is never held in memory as a whole.
 */
package com.dalrerio.mobile.mall.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileMd5Utils {

	/**
	 * @return the MD5 digest of the file's content as lower-case hex
	 */
	public static String getFileMD5String(File file) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		// The finally closes the stream even when a read fails, and the IOException still reaches
		// the caller.
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) > -1) {
				digest.update(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		return MD5.toHex(digest.digest());
	}
}
