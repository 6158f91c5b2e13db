/*
 * Stand-in for a class of Baidu's download SDK (not served by any registry): the SDK's entry point.
 */
package com.baidu.down.request.taskmanager;

import android.content.Context;

public class TaskFacade {
	private static TaskFacade instance;
	private final BinaryTaskMng binaryTaskMng = new BinaryTaskMng();

	/** @param context may be null */
	public static synchronized TaskFacade getInstance(Context context) {
		if (instance == null) {
			instance = new TaskFacade();
		}
		return instance;
	}

	public BinaryTaskMng getBinaryTaskMng() {
		return binaryTaskMng;
	}
}
