/*
 * Tests a download runner against a loopback HttpServer that serves a fixed 700 KiB random payload
 * and, by path, answers ranges, redirects, 403s and cut-off transfers. Each test calls run, which
 * builds a request and an anonymous callback around an AbstractTask on a temp file, then runs it
 * on the test thread. The server adds each path and Range header to requests, and the callback
 * adds its events to calls. The assertions compare the file with DATA and both lists with expected
 * sequences.
 */
package com.baidu.down.a.a.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.down.request.task.AbstractTask;
import com.baidu.down.request.taskmanager.ByteArrayInfo;
import com.baidu.down.request.taskmanager.TaskFacade;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ETest {
	/**
	 * 700 KiB is 716800 bytes, so the last index is 716799. It is refilled from Random(2) before
	 * each test, so every run serves the same bytes.
	 */
	private static final byte[] DATA = new byte[700 * 1024];
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;
	private String base;
	/** path and Range of each request the server took */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** what the callback was told */
	private final List<String> calls = new ArrayList<String>();
	/**
	 * Kept in a field so that the /cancel callback can reach the object it was passed to.
	 */
	private e runner;

	@Before
	public void serve() throws IOException {
		new Random(2).nextBytes(DATA);
		// Port 0 lets the system pick a free port; base is built from the port that was actually
		// bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::answer);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
		// Undoes the a(true) call made by the chunk test on the facade returned by getInstance, so
		// later tests start from a(false).
		TaskFacade.getInstance(null).getBinaryTaskMng().getHttpClient().a(false);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String range = exchange.getRequestHeaders().getFirst("Range");
		requests.add(path + " " + range);
		// /redirect and /redirect/relative both lead to /file, the second through the relative
		// Location ../file. /loop1 leads to /loop2, /loop2 to /loop3, and /loop3 back to /loop2,
		// which closes a cycle.
		if (path.startsWith("/redirect") || path.startsWith("/loop")) {
			String next = path.equals("/redirect") ? "/file" : path.equals("/loop3") ? "/loop2"
					: "/loop" + (path.charAt(5) - '0' + 1);
			exchange.getResponseHeaders().set("Location", path.equals("/redirect/relative") ? "../file" : base + next);
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
			return;
		}
		// /forbidden refuses only ranged requests, so a retry without a Range gets the whole file.
		if (path.startsWith("/forbidden") && range != null) {
			exchange.sendResponseHeaders(403, -1);
			exchange.close();
			return;
		}
		int start = 0;
		int end = DATA.length - 1;
		if (range != null) {
			// "bytes=307199-614397" gives start 307199 and end 614397. "bytes=0-" splits into a
			// single element, so end stays 716799. A requested end past the data is capped at the
			// last byte.
			String[] sp = range.substring("bytes=".length()).split("-");
			start = Integer.parseInt(sp[0]);
			end = sp.length > 1 ? Math.min(end, Integer.parseInt(sp[1])) : end;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + DATA.length);
		}
		// The announced length is always the full slice, even when the write below is cut short,
		// so the client sees the body end early.
		exchange.sendResponseHeaders(range != null ? 206 : 200, end - start + 1);
		OutputStream out = exchange.getResponseBody();
		// the first answer of /flaky, and the first without a Range of /forbidden/flaky, break off after
		// 100000 bytes
		boolean broken = path.equals("/flaky") && requests.size() == 1
				|| path.equals("/forbidden/flaky") && requests.size() == 2;
		out.write(DATA, start, broken ? 100000 : end - start + 1);
		out.flush();
		exchange.close();
	}

	/**
	 * Automatic redirects are turned off, so the 302 answers reach the code under test. The flag
	 * ranges goes into a_3 and b is set to true before the runner is built and run synchronously.
	 */
	private File run(String path, String range, boolean ranges) throws IOException {
		final File file = folder.newFile();
		DefaultHttpClient client = new DefaultHttpClient();
		client.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
		HttpGet request = new HttpGet(base + path);
		request.setHeader("Range", range);
		// The overrides only record events in calls. In b, a negative length records "end" with
		// the file position; for /cancel, any chunk sets runner.a and calls runner.a().
		i callback = new i(new AbstractTask(file, DATA.length)) {
			@Override
			public void c() {
				calls.add("start");
			}

			@Override
			public void d() {
				calls.add("finish");
			}

			@Override
			public void e() {
				calls.add("stopped");
			}

			@Override
			public void a(Exception ex, byte[] data) {
				calls.add("failed " + ex.getClass().getSimpleName() + " " + ex.getMessage());
			}

			@Override
			public void b(ByteArrayInfo info) throws IOException {
				super.b(info);
				if (info.mByteArrayLength < 0) {
					calls.add("end " + info.mFilePos);
				} else if (path.equals("/cancel")) {
					runner.a = true;
					runner.a();
				}
			}
		};
		callback.a_3 = ranges;
		callback.b = true;
		runner = new e(client, new BasicHttpContext(), request, callback);
		runner.run();
		return file;
	}

	@Test
	public void fetchesWholeFileInChunksOfAtMost300KiB() throws Exception {
		TaskFacade.getInstance(null).getBinaryTaskMng().getHttpClient().a(true);
		File file = run("/file", "bytes=0-307198", true);
		assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
		assertEquals(List.of("/file bytes=0-307198", "/file bytes=307199-614397", "/file bytes=614398-716799"),
				requests);
		assertEquals(List.of("start", "end " + DATA.length, "finish"), calls);
	}

	@Test
	public void followsRedirectAndStopsOnRedirectLoop() throws Exception {
		File file = run("/redirect", "bytes=0-", true);
		assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
		assertEquals(List.of("/redirect bytes=0-", "/file bytes=0-"), requests);
		requests.clear();
		file = run("/redirect/relative", "bytes=0-", true);
		assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
		assertEquals(List.of("/redirect/relative bytes=0-", "/file bytes=0-"), requests);

		calls.clear();
		run("/loop1", "bytes=0-", true);
		assertEquals(3, calls.size());
		assertEquals("finish", calls.get(1));
		assertTrue(calls.get(2), calls.get(2).startsWith("failed ConnectException")
				&& calls.get(2).contains("Redirect circle"));
	}

	@Test
	public void retriesBrokenTransferFromWrittenPositionAndDropsRangeAfter403() throws Exception {
		File file = run("/flaky", "bytes=0-", true);
		assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
		assertEquals(List.of("/flaky bytes=0-", "/flaky bytes=100000-"), requests);

		requests.clear();
		file = run("/forbidden", "bytes=0-", false);
		assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
		assertEquals(List.of("/forbidden bytes=0-", "/forbidden null"), requests);

		requests.clear();
		file = run("/forbidden/flaky", "bytes=0-", true);
		assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
		assertEquals(List.of("/forbidden/flaky bytes=0-", "/forbidden/flaky null", "/forbidden/flaky null"), requests);
	}

	@Test
	public void cancelEndsInStopped() throws Exception {
		run("/cancel", "bytes=0-", false);
		assertEquals(List.of("start", "stopped", "finish"), calls);
	}
}
