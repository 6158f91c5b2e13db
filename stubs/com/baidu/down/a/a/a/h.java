/*
 * Stand-in for a class of Baidu's download SDK (not served by any registry): the callback that
 * the request runner e drives. It takes each answer and hands its body on; the rest is logged.
 */
package com.baidu.down.a.a.a;

import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

public abstract class h {
	static final String TAG = "down";

	/** The task is fetched in ranges: after each answer the runner moves the Range on. */
	public boolean a_3;
	/** The server takes ranges: a failed request may be retried from the written position. */
	public boolean b;

	/**
	 * Takes one answer.
	 *
	 * @return the file position after the last byte of the body
	 * @throws HttpResponseException for a status of 300 or more
	 */
	public long a(HttpUriRequest request, HttpResponse response) throws IOException {
		StatusLine status = response.getStatusLine();
		if (status.getStatusCode() >= 300) {
			EntityUtils.consume(response.getEntity());
			throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
		}
		return a(response);
	}

	/** Hands the body of a successful answer on; returns the file position after its last byte. */
	protected abstract long a(HttpResponse response) throws IOException;

	public void c() {
		Log.i(TAG, "start");
	}

	public void d() {
		Log.i(TAG, "finish");
	}

	public void e() {
		Log.i(TAG, "stopped");
	}

	public void a(Exception ex, byte[] data) {
		Log.w(TAG, "failed", ex);
	}

	public void b(Exception ex, String data) {
		Log.w(TAG, "failed", ex);
	}
}
