/*
 * Stand-in for a class of Baidu's download SDK (not served by any registry): one chunk of a
 * download, the bytes and the place in the file where they go.
 */
package com.baidu.down.request.taskmanager;

public class ByteArrayInfo {
	public final byte[] mByteArray;
	/** how many bytes of mByteArray hold data; -1 marks the end of a download */
	public int mByteArrayLength;
	public long mFilePos;

	public ByteArrayInfo(int size) {
		mByteArray = new byte[size];
	}
}
