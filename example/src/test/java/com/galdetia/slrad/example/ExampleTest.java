/*
 * Boots the example web app in an embedded Jetty server on a loopback port and posts one
 * form-encoded call of Permission.getUsers to its broker, checking the option list rendered from
 * the seeded user rows. Stopping the server in the finally block releases the port even when the
 * assertion fails.
 */
package com.galdetia.slrad.example;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

public class ExampleTest {

	@Test
	public void theExampleStartsAndAnswersFromItsSeedRows() throws Exception {
		// Port 0 lets the system choose a free port; the URL below reads the chosen one back from
		// the first connector.
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		server.setHandler(new WebAppContext("src/main/webapp", "/example"));
		server.start();
		try {
			String url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/example/broker";
			HttpResponse<String> resp = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString("sl.service=Permission.getUsers")).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals("<option value=\"u1\">Alice</option><option value=\"u2\">Bob</option>",
					JsonParser.parseString(resp.body()).getAsJsonObject().get("dataOption").getAsString());
		} finally {
			server.stop();
		}
	}
}
