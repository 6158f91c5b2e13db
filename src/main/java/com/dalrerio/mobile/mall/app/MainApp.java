/*
 * Application subclass that, at process start, makes sure the shared storage folder exists and
 * then starts push messaging with debug output on.
 */
package com.dalrerio.mobile.mall.app;

import android.app.Application;
import android.os.Environment;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.baidu.autoupdatesdk.BDAutoUpdateSDK;

import java.io.File;

public class MainApp extends Application {
	/**
	 * Root folder on external storage, ending in a slash; DownloadManager saves each downloaded
	 * file directly in it, named after the URL's last path segment.
	 */
	public static String APP_ROOT = Environment.getExternalStorageDirectory()
			.getPath() + File.separator + "vmall/";

	@Override
	public void onCreate() {
		super.onCreate();
		createSdcardDir();
		JPushInterface.init(this);
		JPushInterface.setDebugMode(true);
	}

	private void update() {
		BDAutoUpdateSDK.silenceUpdateAction(this);
	}

	private void createSdcardDir() {
		File root = new File(APP_ROOT);
		Log.w("create dir ", APP_ROOT);
		if (!root.exists()) {
			root.mkdirs();
		}
	}

}
