/*
 * Checks the broker's request handling over HTTP against the services in the test package. Covered
 * are step order and the default replies, commit and rollback, forwarding to a result view,
 * redirects, refusing requests that name neither a service nor a view, the built-in permission and
 * system services, and multipart parsing. The server is started once for the class, so the tests
 * share its database and session.
 */
package com.galdetia.slrad.web;

import static com.galdetia.slrad.test.WebTest.json;
import static com.galdetia.slrad.test.WebTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galdetia.slrad.test.WebTest;
import com.google.gson.JsonObject;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class BrokerServletTest {

	@BeforeClass
	public static void start() throws Exception {
		WebTest.start();
	}

	@Test
	public void runsTheStepsInOrderAndAnswersTheirOutcome() throws Exception {
		// The four step methods run as before, validate, the service, then after; the after method
		// replies with the trace.
		assertEquals("before,validate,steps,after", json("sl.service", "Web.steps").get("message").getAsString());
		JsonObject stopped = json("sl.service", "Web.steps", "stop", "1");
		assertFalse(stopped.get("success").getAsBoolean());
		// When validation fails and no reply was set, the broker answers with its default failure
		// message.
		assertEquals("操作失败", stopped.get("message").getAsString());
		// A service that sets no reply gets the default success message.
		assertEquals("操作成功", json("sl.service", "Web.plain").get("message").getAsString());
	}

	@Test
	public void commitsOnSuccessAndRollsBackWhenAStepReturnsFalse() throws Exception {
		json("sl.service", "Items.append", "id", "900", "name", "kept", "qty", "1");
		// This service inserts row 901, then returns false, so the insert is rolled back and the
		// row is not found below.
		json("sl.service", "Items.appendThenFail", "id", "901", "name", "lost", "qty", "1");
		assertEquals("kept", json("sl.service", "Items.find", "id", "900").getAsJsonObject("data").get("name").getAsString());
		assertTrue(json("sl.service", "Items.find", "id", "901").get("data") == null);
	}

	@Test
	public void forwardsToTheResultViewAndRedirectsWhereTheServiceSays() throws Exception {
		Files.write(new File(WebTest.root, "view.txt").toPath(), "the view".getBytes(StandardCharsets.UTF_8));
		assertEquals("the view", post(BodyHandlers.ofString(), "sl.service", "Web.plain", "sl.result_view", "/view.txt").body());
		// A result view alone, with no service, is still forwarded to.
		assertEquals("the view", post(BodyHandlers.ofString(), "sl.result_view", "/view.txt").body());

		HttpResponse<String> away = post(BodyHandlers.ofString(), "sl.service", "Web.away");
		// The redirect is answered with status 302 and a Location header.
		assertEquals(302, away.statusCode());
		assertTrue(away.headers().firstValue("Location").get().endsWith("/app/elsewhere"));
	}

	@Test
	public void refusesARequestWithoutServiceOrViewAndRedirectsAGetToTheLogin() throws Exception {
		// With neither sl.service nor a result view, the request is refused, and the message names
		// sl.service.
		JsonObject refused = json("name", "x");
		assertFalse(refused.get("success").getAsBoolean());
		assertTrue(refused.get("message").getAsString().contains("sl.service"));

		// A fresh client carries no session cookie, and this GET is redirected to the login URL
		// set in TestBroker.
		HttpResponse<String> get = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(WebTest.url)).build(), BodyHandlers.ofString());
		assertEquals(302, get.statusCode());
		assertTrue(get.headers().firstValue("Location").get().endsWith("/app/login.html"));
	}

	@Test
	public void withoutLoginEveryoneHasEveryPermission() throws Exception {
		// Without a permission service, both lists contain only the wildcard "*".
		assertEquals("[\"*\"]", json("sl.service", "service.permissionList").get("data").toString());
		assertEquals("[\"*\"]", json("sl.service", "service.permission", "sl.pid", "x").get("data").toString());
	}

	@Test
	public void callsTheSystemService() throws Exception {
		// The system state starts as "created" because the class runs in its own JVM, where
		// SystemService's static state is new.
		assertEquals("created", json("sl.service", "server.state").get("message").getAsString());
		json("sl.service", "server.start");
		assertEquals("started", json("sl.service", "server.state").get("message").getAsString());
		json("sl.service", "server.stop");
		assertEquals("stopped", json("sl.service", "server.state").get("message").getAsString());
	}

	@Test
	public void givesTheUploadsFieldsAsStringsAndItsFilesAsFileItems() throws Exception {
		JsonObject resp = WebTest.upload("doc", "note.txt", "hello".getBytes(StandardCharsets.UTF_8), "sl.service", "Web.upload", "title", "标题");
		assertEquals("标题", resp.get("message").getAsString());
		assertEquals("note.txt:hello", resp.get("data").getAsString());
		assertEquals("[\"doc\"]", resp.getAsJsonObject("properties").get("files").toString());
		// blank is false because the doc part carries a name and bytes.
		assertFalse(resp.getAsJsonObject("properties").get("blank").getAsBoolean());
		assertEquals("标题", resp.getAsJsonObject("properties").get("title").getAsString());
		// A file part with an empty name and no bytes counts as blank.
		JsonObject empty = WebTest.upload("doc", "", new byte[0], "sl.service", "Web.upload");
		assertTrue(empty.getAsJsonObject("properties").get("blank").getAsBoolean());
	}
}
