package com.dalrerio.mobile.mall.manager;

import android.content.Context;
import android.util.Log;

import com.dalrerio.mobile.mall.data.Constants;
import com.dalrerio.mobile.mall.manager.exception.RequestException;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProxySelector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.util.EntityUtils;

/**
 * Base of the managers that call the server. endpoint defaults to Constants.SERVER_URI, and each
 * request gets its own new client.
 */
public class BaseManager {
	protected Context context;
	protected String endpoint = Constants.SERVER_URI;
	/** How often a request that failed with an I/O error is sent again. */
	protected int maxRetry = 3;

	public BaseManager() {
	}

	public BaseManager(Context context) {
		this.context = context;
	}

	/**
	 * Logs only when Constants.LOG_LEVEL is INFO or lower, so a higher level silences it.
	 */
	protected void INFO(String tag, String msg) {
		if (Constants.LOG_LEVEL <= Log.INFO) {
			Log.i(tag, msg);
		}
	}

	protected void WARN(String tag, String msg) {
		if (Constants.LOG_LEVEL <= Log.WARN) {
			Log.w(tag, msg);
		}
	}

	/**
	 * @return the body of the answer
	 * @throws RequestException when the answer is not 200
	 */
	protected String postRequest(HttpPost request) throws IOException,
			RequestException {
		return EntityUtils.toString(execute(request).getEntity(), "utf-8");
	}

	/**
	 * @return the stream of the answer's body
	 * @throws RequestException when the answer is not 200
	 */
	protected InputStream getRequestStream(HttpUriRequest request)
			throws IOException, RequestException {
		// The caller owns the stream and must close it to release the connection.
		return execute(request).getEntity().getContent();
	}

	private HttpResponse execute(HttpUriRequest request) throws IOException,
			RequestException {
		// A client per call, so no connection or setting carries over between requests.
		DefaultHttpClient client = new DefaultHttpClient();
		// Requests go through the system's proxy, as the device's settings give it.
		client.setRoutePlanner(new ProxySelectorRoutePlanner(client
				.getConnectionManager().getSchemeRegistry(), ProxySelector
				.getDefault()));
		// maxRetry is read on every call, so a change applies to the next request. With false, a
		// request already sent in full is not sent again.
		client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(
				maxRetry, false));
		INFO("request", request.getURI().toString());
		HttpResponse response = client.execute(request);
		int status = response.getStatusLine().getStatusCode();
		// Any status but 200 fails, 206 and 3xx included. The body is consumed first so that the
		// connection is released before the throw.
		if (status != HttpStatus.SC_OK) {
			EntityUtils.consume(response.getEntity());
			throw new RequestException(status);
		}
		return response;
	}
}
