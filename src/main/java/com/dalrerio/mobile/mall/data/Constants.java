/*
 * Server addresses and a log level, shared as static values.
 */
package com.dalrerio.mobile.mall.data;

public class Constants {
	public static final String SERVER_URI = "http://shop.example/app.php";
	public static String RES_URI = "http://shop.example/";

	public static final int LOG_LEVEL = 4;
}
