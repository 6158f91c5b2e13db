/*
 * Checked exception carrying an integer status code, which is logged at info level on
 * construction.
 */
package com.dalrerio.mobile.mall.manager.exception;

import android.util.Log;

public class RequestException extends Exception
{
	private int	statusCode;

	public RequestException(int statusCode)
	{
		// No message is set, so the status code is its only detail.
		super();
		Log.i("mts http code", "---"+statusCode);
		this.statusCode = statusCode;
	}

	/**
	 * @return the statusCode
	 */
	public int getStatusCode()
	{
		return statusCode;
	}
}
