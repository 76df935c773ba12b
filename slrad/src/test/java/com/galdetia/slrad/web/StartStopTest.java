/*
 * Checks the broker's lifecycle: starting the server opens both connection pools and stores the
 * configurator in the servlet context, and stopping the server shuts the pools.
 */
package com.galdetia.slrad.web;

import static com.galdetia.slrad.test.WebTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.galdetia.slrad.test.WebTest;

import java.util.Arrays;

import org.junit.Test;
import org.logicalcobwebs.proxool.ProxoolFacade;

public class StartStopTest {

	@Test
	public void initOpensThePoolsAndDestroyShutsThem() throws Exception {
		WebTest.start();
		String[] aliases = ProxoolFacade.getAliases();
		Arrays.sort(aliases);
		assertEquals("[cvt, main]", Arrays.toString(aliases));
		assertNotNull(WebContext.getServletContext().getAttribute("sl.configurator"));
		// The echoed text checks that non-ASCII form values round-trip unchanged through the
		// filter and broker.
		assertEquals("中文", json("sl.service", "Web.echo", "text", "中文").get("message").getAsString());

		// Stopping the server destroys the broker, which must remove every pool alias.
		WebTest.server.stop();
		assertEquals(0, ProxoolFacade.getAliases().length);
	}
}
