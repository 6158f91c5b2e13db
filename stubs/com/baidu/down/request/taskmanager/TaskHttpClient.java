/*
 * Stand-in for a class of Baidu's download SDK (not served by any registry): the settings of the
 * SDK's HTTP requests.
 */
package com.baidu.down.request.taskmanager;

public class TaskHttpClient {
	private boolean chunked;

	/** @return true when requests are cut into 300 KiB pieces */
	public boolean a() {
		return chunked;
	}

	public void a(boolean chunked) {
		this.chunked = chunked;
	}
}
