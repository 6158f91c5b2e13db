package com.dalrerio.mobile.mall;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import shop.ShopServer;

/**
 * What the tests and the start share: the shop stand-in on this machine, the installed app's
 * signing certificate, and waiting on the main looper.
 */
public final class Shop {
	private static ShopServer server;

	/** Starts the shop stand-in once and points the app's HTTP at it. */
	public static synchronized void start() throws IOException {
		// One server per JVM. Later calls only point the proxy back, since a test may have moved
		// it.
		if (server == null) {
			server = new ShopServer(new File("stubs/shop"));
		}
		proxy(server.getPort());
	}

	/** Points the app's HTTP at a port of this machine where no server listens. */
	public static void unreachable() throws IOException {
		// Binding and closing finds a free port, so connections to it are refused.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		proxy(socket.getLocalPort());
	}

	public static void proxy(int port) {
		// The default ProxySelector reads these properties, and BaseManager routes through it.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Gives the installed app its signing certificate, as a device does. */
	public static byte[] install() throws IOException {
		byte[] cert = Files.readAllBytes(new File("src/test/resources/app.der").toPath());
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		// This one certificate replaces any signatures already there.
		info.signatures = new Signature[] { new Signature(cert) };
		return cert;
	}

	/** Runs the main looper until done holds, for 20 seconds at most. */
	public static void await(Callable<Boolean> done) throws Exception {
		long until = System.currentTimeMillis() + 20000;
		// Checks before idling, so a condition already true costs nothing. The 20 ms sleep gives
		// background threads time to post.
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < until);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The first view of the type below root. */
	public static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		// Depth first, children in order. Returns null when nothing matches.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
