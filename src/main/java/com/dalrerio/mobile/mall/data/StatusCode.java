/*
 * Integer codes used as Handler message 'what' values; SUCCESS and FAILURE end a request,
 * STATUS_SYNC reports download progress.
 */
package com.dalrerio.mobile.mall.data;

/**
 * 状态码
 */
public class StatusCode {
	/**成功**/
	public static final int SUCCESS = 100;
	/**成功**/
	public static final int S_SUCCESS = 1;
	
	/**失败：业务失败**/
	public static final int FAILURE = 101;
	/**请求错误**/
	public static final int REQ_ERR = 103;
	/**未登录**/
	public static final int NOLOGIN = 201;
	
	
	
	public static final int STATUS_SYNC = 1000;
	
}
