/*
 * Stand-in for the app's site, which can't be had here: a small HTTP server on 127.0.0.1 with only
 * what MainActivity calls. The ad service is not rebuilt: /ads/index.php answers one plain line of
 * HTML. /sys_app.php registers users in memory and, standing in for the site that grants the full
 * version, answers {demo} only. Runs by itself: java stubs/r7eq/msx/AppSite.java <port>
 */
package r7eq.msx;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class AppSite
{
	final HttpServer server;
	/** Registered users: id to the last form fields sent for them. */
	final Map<Integer, Map<String, String>> users = new HashMap<>();
	private int lastID = 0;

	AppSite(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ads/index.php", this::ad);
		server.createContext("/sys_app.php", this::register);
		server.start();
	}

	String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void ad(HttpExchange ex) throws IOException
	{
		String id = form(ex.getRequestURI().getRawQuery()).getOrDefault("id", "").replaceAll("[^\\w.]", "");
		answer(ex, "<a href=\"" + url() + "/ads/index.php?id=" + id + "\" target=\"_blank\">Today's ad for " + id + "</a>");
	}

	private void register(HttpExchange ex) throws IOException
	{
		Map<String, String> fields = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		int id = Integer.parseInt(fields.getOrDefault("u", "0").split("＄", 2)[0].trim());
		id = (id == 0) ? ++lastID : id;
		lastID = Math.max(lastID, id);
		users.put(id, fields);
		answer(ex, id + "＄{demo}");
	}

	private static Map<String, String> form(String data)
	{
		Map<String, String> fields = new HashMap<>();
		for (String pair : (data == null ? "" : data).split("&"))
		{
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
			{
				fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	private static void answer(HttpExchange ex, String text) throws IOException
	{
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(body);
		}
	}

	public static void main(String[] args) throws IOException
	{
		System.out.println("AppSite listening on " + new AppSite(Integer.parseInt(args[0])).url());
	}
}
