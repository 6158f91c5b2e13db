/*
 * Tests DownloadManager, BaseManager and HomeManager against a loopback HttpServer whose answer
 * depends on the path. /big serves a seeded 300 KiB payload, /missing answers 404, /broken
 * promises 300 KiB but sends 1000 bytes, and every other path gets the unfinished JSON {"List":[.
 * Handlers on the main looper collect copies of the messages, and Shop.await runs the looper until
 * a final message that is not progress arrives. requests counts the hits, so reuse of a cached
 * file can be checked. One test instead serves raw sockets on port 80 to check gzip and a cut
 * status line.
 */
package com.dalrerio.mobile.mall.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalrerio.mobile.mall.Shop;
import com.dalrerio.mobile.mall.app.MainApp;
import com.dalrerio.mobile.mall.data.StatusCode;
import com.dalrerio.mobile.mall.manager.exception.RequestException;
import com.dalrerio.mobile.mall.util.FileMd5Utils;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.apache.http.client.methods.HttpPost;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
	private static final byte[] BIG = new byte[300 * 1024];
	private HttpServer server;
	private String base;
	/**
	 * Incremented on the server thread; it starts at 0 in each test because JUnit builds a new
	 * instance for every test.
	 */
	private int requests;

	@Before
	public void serve() throws Exception {
		new Random(1).nextBytes(BIG);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			requests++;
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.startsWith("/big") ? BIG : "{\"List\":[".getBytes();
			int status = path.startsWith("/missing") ? 404 : 200;
			// /broken promises the big file and ends early
			exchange.sendResponseHeaders(status, path.startsWith("/broken") ? BIG.length : body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body, 0, path.startsWith("/broken") ? 1000 : body.length);
			out.flush();
			if (path.startsWith("/broken")) {
				exchange.close();
			} else {
				// Normal answers close the body stream, which ends the exchange. /broken closes
				// the exchange with bytes still owed, so the client sees the body end early.
				out.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private static Handler collect(final List<Message> messages) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain copies the message, since the looper recycles the original after
				// handleMessage returns.
				messages.add(Message.obtain(msg));
			}
		};
	}

	private List<Message> await(DownloadManager manager, String url, String md5) throws Exception {
		List<Message> messages = new ArrayList<Message>();
		manager.download(url, md5, collect(messages));
		// Progress arrives as STATUS_SYNC, and the wait ends once the newest message is of any
		// other kind.
		Shop.await(() -> !messages.isEmpty() && messages.get(messages.size() - 1).what != StatusCode.STATUS_SYNC);
		return messages;
	}

	@Test
	public void downloadSendsProgressThenFile() throws Exception {
		List<Message> messages = await(new DownloadManager(), base + "/big.bin", null);
		// The last message should be SUCCESS with the File in obj, and every message before it
		// STATUS_SYNC progress.
		Message last = messages.remove(messages.size() - 1);
		assertEquals(StatusCode.SUCCESS, last.what);
		assertArrayEquals(BIG, Files.readAllBytes(((File) last.obj).toPath()));
		assertFalse(messages.isEmpty());
		for (Message progress : messages) {
			assertEquals(StatusCode.STATUS_SYNC, progress.what);
		}
		assertEquals(StatusCode.FAILURE, await(new DownloadManager(), base + "/missing.bin", null).get(0).what);
	}

	@Test
	public void cachedFileIsReusedUnlessItsMd5Differs() throws Exception {
		File file = new File(MainApp.APP_ROOT, "big2.bin");
		// A file already in APP_ROOT with a matching MD5 should be returned with no request at
		// all. Once its content changes, the same md5 forces one download that restores BIG.
		Files.write(file.toPath(), BIG);
		String md5 = FileMd5Utils.getFileMD5String(file);
		assertEquals(file, new DownloadManager().getFile(base + "/big2.bin", md5));
		assertEquals(0, requests);

		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		new DownloadManager().getFile(base + "/big2.bin", md5);
		assertEquals(1, requests);
		assertArrayEquals(BIG, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void failedDownloadLeavesNoFile() throws Exception {
		// A 404, a cut body and a refused connection on port 1 should each leave nothing at the
		// returned path.
		assertFalse(new DownloadManager().getFile(base + "/missing.png", null).exists());
		assertFalse(new DownloadManager().getFile(base + "/broken.png", null).exists());
		assertFalse(new DownloadManager().getFile("http://127.0.0.1:1/none.png", null).exists());
	}

	@Test
	public void socketGetReturnsBodyGunzippedWhenTheServerSaysSo() throws Exception {
		// The URLs below name no port, so this listens on 80, the HTTP default.
		ServerSocket port80 = new ServerSocket(80, 0, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (true) {
				try (Socket socket = port80.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					// Takes the path from the request line, then skips header lines up to the
					// blank one before answering.
					String path = request.readLine().split(" ")[1];
					while (!request.readLine().isEmpty()) {
					}
					OutputStream out = socket.getOutputStream();
					if (path.startsWith("/cut")) {
						// the connection closes inside the status line
						out.write("HTTP/1.1 200".getBytes());
					} else if (path.startsWith("/plain")) {
						out.write(("HTTP/1.1 200 OK\r\n\r\n" + path).getBytes());
					} else {
						out.write("HTTP/1.1 200 OK\r\nContent-Encoding: gzip\r\n\r\n".getBytes());
						GZIPOutputStream zip = new GZIPOutputStream(out);
						zip.write(path.getBytes());
						// finish writes the gzip trailer without closing the socket stream; the
						// try-with-resources closes the socket afterwards.
						zip.finish();
					}
				} catch (IOException e) {
					// accept throws once port80 is closed in the finally below, and that ends this
					// thread.
					return;
				}
			}
		}).start();
		try {
			DownloadManager manager = new DownloadManager();
			assertEquals("/a/b.txt", new String(manager.getFromSocket("http://127.0.0.1/a/b.txt").readAllBytes()));
			assertEquals("/plain.txt", new String(manager.getFromSocket("http://127.0.0.1/plain.txt").readAllBytes()));
			try {
				manager.getFromSocket("http://127.0.0.1/cut.txt");
				fail();
			} catch (EOFException e) {
			}
		} finally {
			port80.close();
		}
	}

	@Test
	public void non200ThrowsRequestExceptionAndHomeManagerReportsFailure() throws Exception {
		try {
			// The 404 should come back as a RequestException that carries the status code.
			new BaseManager().postRequest(new HttpPost(base + "/missing"));
			fail();
		} catch (RequestException e) {
			assertEquals(404, e.getStatusCode());
		}
		// A 404 and the unfinished JSON from /badjson should each give getMenu and getMall one
		// FAILURE message with the same text, which is why two messages are awaited.
		for (String endpoint : new String[] { base + "/missing", base + "/badjson" }) {
			HomeManager home = new HomeManager(null, "8");
			home.endpoint = endpoint;
			List<Message> messages = new ArrayList<Message>();
			Handler handler = collect(messages);
			home.getMenu(0, handler);
			home.getMall(handler);
			Shop.await(() -> messages.size() == 2);
			for (Message msg : messages) {
				assertEquals(StatusCode.FAILURE, msg.what);
				assertEquals("请求服务器失败！", msg.obj);
			}
		}
	}
}
