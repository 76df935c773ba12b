/*
 * Runs the test web server with login required and Perm, a PermissionPlugin over the pool main, as
 * the permission service. The switches on TestBroker are static and are assigned before
 * WebTest.start. Each test logs in as a seeded user through Login.in and then calls services, or
 * fetches secret.txt as a view through sl.result_view, checking whether the permission check lets
 * the call through.
 */
package com.galdetia.slrad.plugin;

import static com.galdetia.slrad.test.WebTest.json;
import static com.galdetia.slrad.test.WebTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galdetia.slrad.test.Perm;
import com.galdetia.slrad.test.TestBroker;
import com.galdetia.slrad.test.WebTest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** The broker with needLoginFirst on, and PermissionPlugin as its permission service. */
public class PermissionPluginTest {

	@BeforeClass
	public static void start() throws Exception {
		TestBroker.needLoginFirst = true;
		TestBroker.permissionService = Perm.class;
		WebTest.start();
		// This view file in the web root can be fetched only when the user's permissions cover
		// "/secret.txt".
		Files.write(new File(WebTest.root, "secret.txt").toPath(), "secret".getBytes(StandardCharsets.UTF_8));
	}

	/** Calls the service as the user; null logs out. */
	private static JsonObject as(String user, String... pairs) throws Exception {
		// An empty user_id logs the user out. Login.in must succeed before the call under test,
		// which then runs as that user.
		assertTrue(json("sl.service", "Login.in", "user_id", user == null ? "" : user).get("success").getAsBoolean());
		return json(pairs);
	}

	/**
	 * Collects a JSON array into a sorted set, so the string comparisons do not depend on the
	 * order of the response.
	 */
	private static TreeSet<String> set(JsonElement array) {
		TreeSet<String> set = new TreeSet<String>();
		array.getAsJsonArray().forEach(e -> set.add(e.getAsString()));
		return set;
	}

	@Test
	public void withoutAUserOnlyDefaultServicesRun() throws Exception {
		JsonObject resp = as(null, "sl.service", "Perm.getUsers");
		assertFalse(resp.get("success").getAsBoolean());
		// The refusal carries loginUrl in its properties.
		assertEquals("/app/login.html", resp.getAsJsonObject("properties").get("loginUrl").getAsString());
		// Login.in still runs without a user, and answers with the default success message.
		assertEquals("操作成功", json("sl.service", "Login.in").get("message").getAsString());
	}

	@Test
	public void aUserWithoutThePidIsRefused() throws Exception {
		JsonObject resp = as("u3", "sl.service", "Perm.getUsers");
		assertFalse(resp.get("success").getAsBoolean());
		assertTrue(resp.get("message").getAsString().contains("没有权限"));
		// The session is still u3's, and a refused view answers with HTTP status 403 instead of a
		// JSON failure.
		assertEquals(403, post(BodyHandlers.ofString(), "sl.result_view", "/secret.txt").statusCode());
	}

	@Test
	public void aPidOfTheUserOrOfOneOfItsRolesLetsTheCallThrough() throws Exception {
		// One call passes through a pid held by the user itself and the other through one of the
		// user's roles.
		assertTrue(as("u1", "sl.service", "Perm.getUsers").get("dataOption").getAsString().contains("<option value=\"u1\">Alice</option>"));
		assertTrue(as("u2", "sl.service", "Perm.getRoles").get("dataOption").getAsString().contains("<option value=\"guest\">Guests</option>"));
		// The session is still u2's from the previous call, so the view is served.
		assertEquals("secret", post(BodyHandlers.ofString(), "sl.result_view", "/secret.txt").body());
	}

	@Test
	public void answersTheUsersServicesAndViewsUnderAPidAndItsPids() throws Exception {
		// service.permission lists the services and views the current user may reach under the pid
		// given in sl.pid and its child pids. For sys, u2 reaches one view and one service, while
		// u1 reaches only Perm.getUsers.
		assertEquals("[/secret.txt, Perm.getRoles]", set(as("u2", "sl.service", "service.permission", "sl.pid", "sys").get("data")).toString());
		assertEquals("[Perm.getUsers]", set(as("u1", "sl.service", "service.permission", "sl.pid", "sys").get("data")).toString());
		// No new login happens here, so the session is still u1's from the previous line.
		assertEquals("[admin, users]", set(json("sl.service", "service.permissionList").get("data")).toString());
	}

	@Test
	public void administersTheTreeUsersAndRoles() throws Exception {
		JsonObject tree = as("u1", "sl.service", "Perm.getPermissionTree").getAsJsonObject("data");
		// The root has two children; users is a leaf with an empty children array.
		assertEquals(2, tree.getAsJsonArray("children").size());
		assertTrue(tree.toString().contains("{\"nodeId\":\"users\",\"parentId\":\"sys\",\"nodeText\":\"Users\",\"children\":[]}"));
		assertEquals("<option value=\"u1\">Alice</option><option value=\"u2\">Bob</option><option value=\"u3\">Carol</option>"
				+ "<option value=\"u4\">Dan</option>", json("sl.service", "Perm.getUsers").get("dataOption").getAsString());

		assertEquals("[admin, users]", set(json("sl.service", "Perm.getUserAuths", "role_id", "admin").get("data")).toString());
		JsonObject granted = json("sl.service", "Perm.grantUserAuths", "user_id", "u4", "pid", "users", "pid", "sys");
		// rows is 2, one for each pid granted.
		assertEquals(2, granted.getAsJsonObject("properties").get("rows").getAsInt());
		assertEquals("[sys, users]", set(json("sl.service", "Perm.getUserAuths", "user_id", "u4").get("data")).toString());

		json("sl.service", "Perm.grantUserRoles", "user_id", "u4", "role_id", "guest");
		assertEquals("<option value=\"guest\">Guests</option>", json("sl.service", "Perm.getRolesByUser", "user_id", "u4").get("dataOption").getAsString());
		// u4 received guest above but is not listed afterwards, so this call leaves exactly the
		// posted users, u2 and u3, in the role.
		json("sl.service", "Perm.grantRoleUsers", "role_id", "guest", "user_id", "u2", "user_id", "u3");
		assertEquals("<option value=\"u2\">Bob</option><option value=\"u3\">Carol</option>",
				json("sl.service", "Perm.getUsersByRole", "role_id", "guest").get("dataOption").getAsString());
	}
}
