/*
 * Stand-in for a class of Baidu's download SDK (not served by any registry): what the download
 * tasks share.
 */
package com.baidu.down.request.taskmanager;

public class BinaryTaskMng {
	private final ByteArrayInfoMng byteArrayInfoMng = new ByteArrayInfoMng();
	private final TaskHttpClient httpClient = new TaskHttpClient();

	public ByteArrayInfoMng getByteArrayInfoMng() {
		return byteArrayInfoMng;
	}

	public TaskHttpClient getHttpClient() {
		return httpClient;
	}
}
