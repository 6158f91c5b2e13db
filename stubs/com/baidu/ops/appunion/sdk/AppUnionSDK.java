/*
 * Stand-in for Baidu's app-recommendation (ad) SDK (not served by any registry).
 * No ad server is reachable here: showAppList() opens a plain, empty app list.
 */
package com.baidu.ops.appunion.sdk;

import android.app.AlertDialog;
import android.content.Context;

public class AppUnionSDK {
	private final Context context;

	private AppUnionSDK(Context context) {
		this.context = context;
	}

	public static AppUnionSDK getInstance(Context context) {
		return new AppUnionSDK(context);
	}

	public void showAppList() {
		new AlertDialog.Builder(context).setTitle("App list")
				.setItems(new CharSequence[0], null)
				.setNegativeButton(android.R.string.cancel, null).show();
	}
}
