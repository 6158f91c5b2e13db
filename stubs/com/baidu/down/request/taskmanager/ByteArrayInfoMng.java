/*
 * Stand-in for a class of Baidu's download SDK (not served by any registry): hands out the chunks
 * that a download is read into.
 */
package com.baidu.down.request.taskmanager;

public class ByteArrayInfoMng {
	private static final int SIZE = 8192;

	public ByteArrayInfo getByteArray() {
		return new ByteArrayInfo(SIZE);
	}
}
