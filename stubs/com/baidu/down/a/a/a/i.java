/*
 * Stand-in for a class of Baidu's download SDK (not served by any registry): the callback of a
 * download task. It reads each body into byte array chunks, writes every chunk at its place in
 * the task's file and records how far the task's range is written.
 */
package com.baidu.down.a.a.a;

import android.util.Log;

import com.baidu.down.request.task.AbstractTask;
import com.baidu.down.request.taskmanager.ByteArrayInfo;
import com.baidu.down.request.taskmanager.TaskFacade;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class i extends h {
	public final AbstractTask d;

	public i(AbstractTask task) {
		this.d = task;
	}

	@Override
	protected long a(HttpResponse response) throws IOException {
		long pos = 0;
		Header contentRange = response.getFirstHeader("Content-Range");
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT
				&& contentRange != null) {
			// "bytes 100-199/1000": the body starts at 100
			String value = contentRange.getValue();
			pos = Long.parseLong(value.substring(value.indexOf(' ') + 1, value.indexOf('-')).trim());
		}
		InputStream in = response.getEntity().getContent();
		try {
			while (true) {
				ByteArrayInfo info = TaskFacade.getInstance(null).getBinaryTaskMng()
						.getByteArrayInfoMng().getByteArray();
				int len = in.read(info.mByteArray);
				if (len < 0) {
					return pos;
				}
				info.mFilePos = pos;
				info.mByteArrayLength = len;
				b(info);
				pos += len;
			}
		} finally {
			in.close();
		}
	}

	/** Writes one chunk into the task's file; a length of -1 marks the end of the download. */
	public void b(ByteArrayInfo info) throws IOException {
		if (info.mByteArrayLength < 0) {
			Log.i(TAG, d.mFile + " ends at " + info.mFilePos);
			return;
		}
		RandomAccessFile file = new RandomAccessFile(d.mFile, "rw");
		try {
			file.seek(info.mFilePos);
			file.write(info.mByteArray, 0, info.mByteArrayLength);
		} finally {
			file.close();
		}
		d.r.a(info.mFilePos, info.mFilePos + info.mByteArrayLength);
	}
}
