/*
 * Downloads an image off the UI thread and shows it in an ImageView or in any View. onPostExecute
 * chooses the target: an ImageView gets the bitmap as its image, or as its background when
 * isBackground is set; otherwise the plain View gets it as its background. The download and the
 * single retry follow the same steps as in IconDownloadTask.
 */
package com.dalrerio.mobile.mall.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

public class ImageDownloadTask extends AsyncTask<Object, Object, File> {
	public static final Object lock = new Object();
	private ImageView imageView;
	private View view;
	private String url;
	private String md5;
	private boolean isBackground;

	/**
	 * isBackground is set after chaining, and only this constructor sets it; every other
	 * construction leaves it false.
	 */
	public ImageDownloadTask(boolean isBackground, ImageView imageView,
			String url) {
		this(imageView, url, null);
		this.isBackground = isBackground;
	}

	public ImageDownloadTask(ImageView imageView, String url) {
		this(imageView, url, null);
	}

	/**
	 * Each instance gets either imageView or view, never both, and onPostExecute relies on this to
	 * pick its branch.
	 */
	public ImageDownloadTask(ImageView imageView, String url, String md5) {
		this.imageView = imageView;
		this.url = url;
		this.md5 = md5;
	}

	public ImageDownloadTask(View view, String url) {
		this(view, url, null);
	}

	public ImageDownloadTask(View view, String url, String md5) {
		this.view = view;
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
		Bitmap bitmap;
		// imageView takes priority; the else branch needs view to have been set.
		if (imageView != null) {
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			if (isBackground) {
				imageView.setBackgroundDrawable(new BitmapDrawable(imageView
						.getContext().getResources(), bitmap));
			} else {
				imageView.setImageBitmap(bitmap);
			}
		} else {
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			view.setBackgroundDrawable(new BitmapDrawable(view
					.getContext().getResources(), bitmap));
		}

	}

	@Override
	protected File doInBackground(Object... objects) {
		// The shorter constructors pass md5 as null, so a cached file is reused without its digest
		// being checked.
		File f = new DownloadManager().getFile(url, md5);
		// One immediate retry, then a 300 ms pause before the result is returned.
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
