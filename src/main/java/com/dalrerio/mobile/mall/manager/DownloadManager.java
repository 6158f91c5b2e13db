/*
 * Downloads files over HTTP into the shared app folder, reusing a file already there unless its
 * MD5 no longer matches. getFile does the blocking work and can post progress to a Handler, while
 * download runs getFile on a new thread and then posts SUCCESS with the File or FAILURE.
 * getFromSocket is a separate raw-socket HTTP/1.0 path that reads the headers through readLine and
 * returns the body stream, unzipping it when the server reports gzip.
 */
package com.dalrerio.mobile.mall.manager;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.dalrerio.mobile.mall.app.MainApp;
import com.dalrerio.mobile.mall.data.StatusCode;
import com.dalrerio.mobile.mall.manager.exception.RequestException;
import com.dalrerio.mobile.mall.util.FileMd5Utils;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.http.client.methods.HttpGet;

public class DownloadManager extends BaseManager {

	public DownloadManager(Context context) {
		super(context);
	}

	public DownloadManager() {
	}

	/**
	 * 异步下载
	 * 
	 * @param url
	 * @param handler
	 */
	public void download(final String url, final String md5, final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				// getFile signals failure only by leaving no file, so existence is the success
				// test here.
				File f = getFile(url, md5, handler);
				if (f.exists()) {
					handler.obtainMessage(StatusCode.SUCCESS, f).sendToTarget();
				} else {
					handler.obtainMessage(StatusCode.FAILURE).sendToTarget();
				}
			}
		}.start();
	}

	/**
	 * 
	 * 阻塞式下载
	 * 
	 * @param url
	 *            文件链接
	 * @return
	 */
	public File getFile(String url, String md5) {
		// With no handler, no progress messages are sent.
		return getFile(url, md5, null);
	}

	/**
	 * 阻塞式下载 可监测下载完成百分比
	 * 
	 * @param url
	 *            下载连接
	 * @param handler
	 * @return
	 */
	public File getFile(String url, String md5, Handler handler) {
		INFO("bird down", url);
		String filename = url.substring(url.lastIndexOf("/") + 1);
		File file = new File(MainApp.APP_ROOT, filename);
		// With an md5, a cached file whose digest differs is deleted so that it is fetched again;
		// without one, any existing file is reused as it is.
		if (md5 != null) {
			try {
				if (file.exists()
						&& !md5.equals(FileMd5Utils.getFileMD5String(file))) {
					Log.w("-------file -------",
							"  file md5 err  !!!!!!!!!!!!!!!! " + file.getName());
					file.delete();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		// Fetches only when no file is present, either because none was cached or because it was
		// just deleted above.
		if (!file.exists() && file.length() <= 0) {
			System.setProperty("http.keepAlive", "false");
			HttpGet request = new HttpGet(url);
			FileOutputStream out = null;
			byte[] tmp = new byte[4096];
			try {
				int c = 0;
				maxRetry = 0;
				request.addHeader("Cookie",
						"lv=1347643102; vn=7; ip_ck=4M6H4f33j7QuNzk2NjcwLjEzNDY5MjIyMTA%3D");
				int filesize = 0;
				// Failures arrive as RequestException or IOException, and both are handled below.
				InputStream input = getRequestStream(request);
				out = new FileOutputStream(file);
				int len = 0;
				while ((len = input.read(tmp)) > -1) {
					out.write(tmp, 0, len);
					filesize += len;
					if (handler != null) {
						// Progress is posted once every 21 reads: c counts up to 20, the 21st read
						// sends the running byte total and resets c, so at most 21 × 4096 = 86016
						// bytes pass between updates.
						if (c < 20) {
							c++;
						} else {
							handler.obtainMessage(StatusCode.STATUS_SYNC,
									filesize).sendToTarget();
							c = 0;
						}
					}
				}
				out.flush();
				input.close();
				WARN("file down:", "----" + file.length());
			} catch (IOException e) {
				// The partial file is deleted so that callers and the next call see it as not
				// downloaded.
				if (file.exists())
					file.delete();
				e.printStackTrace();
			} catch (RequestException e) {
				if (file.exists())
					file.delete();
				e.printStackTrace();
			} finally {
				// Closing in finally releases the output stream on success and on both error
				// paths.
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return file;
	}

	/**
	 * Charset that readLine uses to turn header bytes into text.
	 */
	private static String encoding = "GBK";

	public InputStream getFromSocket(String url) throws IOException {
		Integer contentLength = 0;
		URL u = new URL(url);
		// URL.getPort returns -1 when the URL has no port, so the default HTTP port 80 is used.
		int port = u.getPort() == -1 ? 80 : u.getPort();
		Socket socket = new Socket(u.getHost(), port);
		OutputStreamWriter http = new OutputStreamWriter(
				socket.getOutputStream());

		StringBuffer head = new StringBuffer();
		// HTTP/1.0 with Connection: close: the body comes whole, not chunked, and ends where the
		// server closes the connection
		head.append("GET " + u.getFile() + " HTTP/1.0\r\n");
		head.append("Host: " + u.getHost() + "\r\n");
		head.append("Connection: close\r\n");
		// Because gzip is requested, the returned stream may be wrapped below.
		head.append("Accept-Encoding: gzip\r\n");
		head.append("\r\n");
		WARN("http head", head.toString());
		http.write(head.toString());
		http.flush();

		InputStream is = socket.getInputStream();
		String line;
		boolean gzip = false;
		// Header lines keep their CRLF, so the loop stops at the bare blank line that ends the
		// headers.
		do {
			line = readLine(is, 0);

			if (line.startsWith("Content-Length")) {
				// For example, 'Content-Length: 512' splits at the colon into ' 512', which is
				// trimmed and parsed to 512.
				contentLength = Integer.parseInt(line.split(":")[1].trim());
			}
			if (line.startsWith("Content-Encoding") && line.contains("gzip")) {
				gzip = true;
			}
			System.out.print(line);
		} while (!line.equals("\r\n"));
		// Headers are read one byte at a time, so no body bytes are consumed early and the stream
		// starts exactly at the body.
		return gzip ? new GZIPInputStream(is) : is;
	}

	/**
	 * With contentLen 0, reads up to and including an LF byte (10); otherwise reads exactly
	 * contentLen bytes, where end of stream appears as -1 bytes rather than as an error.
	 */
	private static String readLine(InputStream is, int contentLen)
			throws IOException {
		ArrayList<Byte> lineByteList = new ArrayList<Byte>();
		byte readByte;
		int total = 0;
		if (contentLen != 0) {
			do {
				readByte = (byte) is.read();
				lineByteList.add(readByte);
			} while (++total < contentLen);
		} else {
			do {
				int read = is.read();
				// End of stream in the middle of a line throws, because read would otherwise keep
				// returning -1 and the loop would never see an LF.
				if (read < 0) {
					throw new EOFException("connection closed before the end of a line");
				}
				readByte = (byte) read;
				lineByteList.add(readByte);
			} while (readByte != 10);
		}

		byte[] tmpByteArr = new byte[lineByteList.size()];
		for (int i = 0; i < lineByteList.size(); i++) {
			tmpByteArr[i] = lineByteList.get(i);
		}
		lineByteList.clear();

		return new String(tmpByteArr, encoding);
	}

}
