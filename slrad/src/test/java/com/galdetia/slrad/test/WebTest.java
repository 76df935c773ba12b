/*
 * Runs the web tests against a real server: start builds the web root and starts Jetty, then sets
 * the static url and client that every later post, json and upload call needs. post sends
 * URL-encoded pairs, upload sends a hand-built multipart body, and both go through send to the
 * broker URL and return the reply. Because the client keeps cookies, successive calls share one
 * session.
 */
package com.galdetia.slrad.test;

import com.galdetia.slrad.web.CharsetFilter;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * Serves TestBroker at /app/broker in a real Jetty, over a new web root whose
 * WEB-INF/galdetia-proxool.xml is the test classpath's galdetia-proxool.xml. The framework's pools
 * and context are static, so each test class runs in a JVM of its own and starts this once. One
 * selector thread and one worker thread, so every request runs on the same thread.
 */
public class WebTest {
	public static Server server;
	public static File root;
	public static String url;
	private static HttpClient client;
	/**
	 * Held in a static field because java.util.logging keeps loggers only weakly, so the level set
	 * on it would otherwise be lost.
	 */
	private static final Logger quiet = Logger.getLogger("com.galdetia");

	public static void start() throws Exception {
		quiet.setLevel(Level.WARNING);
		// A fresh temporary root is used for each start, so stored files and views never carry
		// over between runs.
		root = Files.createTempDirectory("slrad-web").toFile();
		File config = new File(root, "WEB-INF/galdetia-proxool.xml");
		config.getParentFile().mkdirs();
		Files.copy(WebTest.class.getResourceAsStream("/galdetia-proxool.xml"), config.toPath());
		// The pool holds exactly two threads: the connector's selector and one worker. No reserved
		// threads are allowed to take extra ones.
		QueuedThreadPool pool = new QueuedThreadPool(2, 2);
		pool.setReservedThreads(0);
		server = new Server(pool);
		// Port 0 asks for a free port, with 0 acceptors and 1 selector; the actual port is read
		// after start.
		ServerConnector connector = new ServerConnector(server, 0, 1);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/app");
		context.setResourceBase(root.getAbsolutePath());
		context.addFilter(CharsetFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		// Init order 1 initializes the broker at server start rather than on its first request.
		context.addServlet(TestBroker.class, "/broker").setInitOrder(1);
		// Serves files from the temp root, such as the views the broker forwards to.
		context.addServlet(DefaultServlet.class, "/");
		server.setHandler(context);
		server.start();
		url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/app/broker";
		// The cookie manager keeps the session cookie across calls.
		client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	/** Posts a form of name, value pairs. */
	public static <T> HttpResponse<T> post(HttpResponse.BodyHandler<T> handler, String... pairs) throws Exception {
		StringBuilder body = new StringBuilder();
		// pairs must have an even length; a name without a value throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pairs.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(URLEncoder.encode(pairs[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		return send("application/x-www-form-urlencoded", body.toString().getBytes(StandardCharsets.UTF_8), handler);
	}

	public static JsonObject json(String... pairs) throws Exception {
		return JsonParser.parseString(post(HttpResponse.BodyHandlers.ofString(), pairs).body()).getAsJsonObject();
	}

	/** Posts a multipart form: the name, value pairs, then one file. */
	public static JsonObject upload(String field, String fileName, byte[] data, String... pairs) throws Exception {
		// The fixed boundary must not occur in any field value or in the file data.
		String boundary = "slradtestboundary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < pairs.length; i += 2) {
			// Field values are written as raw UTF-8 with no escaping.
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + pairs[i] + "\"\r\n\r\n"
					+ pairs[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(data);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		String text = send("multipart/form-data; boundary=" + boundary, body.toByteArray(), HttpResponse.BodyHandlers.ofString()).body();
		return JsonParser.parseString(text).getAsJsonObject();
	}

	private static <T> HttpResponse<T> send(String type, byte[] body, HttpResponse.BodyHandler<T> handler) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", type)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), handler);
	}
}
