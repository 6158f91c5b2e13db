/*
 * Downloads an image in the background and sets it as the top compound drawable of a Button,
 * trying the download a second time when the first leaves no file.
 */
package com.dalrerio.mobile.mall.manager;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.Button;

import java.io.File;

public class IconDownloadTask extends AsyncTask<Object, Object, File> {
	public static final Object lock = new Object();
	private Button button;
	private String url;
	private String md5;
	private boolean isBackground;

	public IconDownloadTask(Button button, String url, String md5) {
		this.button = button;
		this.url = url;
		this.md5 = md5;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onPostExecute(File file) {
		// a failed download leaves what the view shows
		if (!file.exists()) {
			return;
		}
		// BitmapDrawable(Resources, String) decodes the file from its path; the image sits above
		// the button text at its own size.
		button.setCompoundDrawablesWithIntrinsicBounds(
				null,
				new BitmapDrawable(button.getContext().getResources(), file
						.getAbsolutePath()), null, null);
	}

	@Override
	protected File doInBackground(Object... objects) {
		// Calls getFile without a handler, so no progress is reported.
		File f = new DownloadManager().getFile(url, md5);
		// The retry runs at once; the 300 ms pause comes after it and only delays the result.
		if (!f.exists()) {
			f = new DownloadManager().getFile(url, md5);
			try {
				Thread.sleep(300L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return f;
	}
}
