/*
 * Stand-in for Baidu's auto-update SDK (not served by any registry).
 * No update server is reachable here: the call only logs.
 */
package com.baidu.autoupdatesdk;

import android.content.Context;
import android.util.Log;

public class BDAutoUpdateSDK {

	public static void silenceUpdateAction(Context context) {
		Log.i("BDAutoUpdateSDK", "silenceUpdateAction " + context.getPackageName());
	}
}
