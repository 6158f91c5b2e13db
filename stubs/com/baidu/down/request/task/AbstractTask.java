/*
 * Stand-in for a class of Baidu's download SDK (not served by any registry): a download task, its
 * file, its state and the record of its ranges.
 */
package com.baidu.down.request.task;

import java.io.File;

public class AbstractTask {
	/** The task's state. */
	public int h;
	public final File mFile;
	public final RangeRecord r;

	/** @param length the file's length, or -1 when it is unknown */
	public AbstractTask(File file, long length) {
		this.mFile = file;
		this.r = new RangeRecord(length);
	}
}
