/*
 * Stand-in for the shop's server (shop.example), which is not reachable here: a small working
 * replacement. It answers app.php?table=T&where=W&order=O with {"List":[rows]}: the rows of table
 * T in tables.json beside this file that match W (conditions column=value joined by "and"),
 * sorted by the column O. Any other path is served from the www/ folder beside it. The app reaches
 * it through the JVM's proxy setting (http.proxyHost and http.proxyPort).
 */
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopServer implements HttpHandler {
	private final File root;
	private final HttpServer server;

	/** Serves the folder root (tables.json and www/) on a free port of 127.0.0.1. */
	public ShopServer(File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.endsWith("/app.php")) {
				Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
				byte[] body = select(query.get("table"), query.get("where"), query.get("order"))
						.toString().getBytes("utf-8");
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				send(exchange, 200, body);
			} else {
				File file = new File(new File(root, "www"), path);
				if (file.isFile()) {
					send(exchange, 200, Files.readAllBytes(file.toPath()));
				} else {
					send(exchange, 404, new byte[0]);
				}
			}
		} catch (JSONException e) {
			send(exchange, 500, String.valueOf(e).getBytes("utf-8"));
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> parse(String rawQuery) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "utf-8"));
				}
			}
		}
		return query;
	}

	private JSONObject select(String table, String where, final String order)
			throws IOException, JSONException {
		JSONObject tables = new JSONObject(new String(
				Files.readAllBytes(new File(root, "tables.json").toPath()), "utf-8"));
		JSONArray rows = tables.optJSONArray(String.valueOf(table));
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (int i = 0; rows != null && i < rows.length(); i++) {
			if (matches(rows.getJSONObject(i), where)) {
				found.add(rows.getJSONObject(i));
			}
		}
		if (order != null && !order.trim().isEmpty()) {
			Collections.sort(found, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject a, JSONObject b) {
					String x = a.optString(order.trim());
					String y = b.optString(order.trim());
					try {
						return Double.compare(Double.parseDouble(x), Double.parseDouble(y));
					} catch (NumberFormatException e) {
						return x.compareTo(y);
					}
				}
			});
		}
		return new JSONObject().put("List", new JSONArray(found));
	}

	private static boolean matches(JSONObject row, String where) {
		if (where == null || where.trim().isEmpty()) {
			return true;
		}
		for (String condition : where.trim().split("(?i)\\s+and\\s+")) {
			int eq = condition.indexOf('=');
			if (eq < 0 || !row.optString(condition.substring(0, eq).trim())
					.equals(condition.substring(eq + 1).trim())) {
				return false;
			}
		}
		return true;
	}
}
