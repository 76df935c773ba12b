/*
 * Drives the export-then-download flow through the test web server. A Transfers service builds the
 * file and returns a download id, and DownloadPlugin.download, posted as a plugin service, returns
 * the bytes. The test checks the attachment name and the xls content read back through DRW. It
 * also checks that the export folder is empty afterwards and that a second download with the same
 * id fails.
 */
package com.galdetia.slrad.plugin;

import static com.galdetia.slrad.test.WebTest.json;
import static com.galdetia.slrad.test.WebTest.post;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galdetia.slrad.plugin.drw.DRW;
import com.galdetia.slrad.plugin.drw.DataReader;
import com.galdetia.slrad.test.WebTest;
import com.google.gson.JsonObject;

import java.io.File;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class DataExportPluginTest {

	@BeforeClass
	public static void start() throws Exception {
		WebTest.start();
	}

	@Test
	public void exportsRowsToXlsThatTheBrowserDownloadsOnce() throws Exception {
		String id = json("sl.service", "Transfers.exportUsers").get("data").getAsString();
		String[] download = { "sl.plugin_service", "1", "sl.service", "DownloadPlugin.download", "id", id };
		HttpResponse<byte[]> file = post(BodyHandlers.ofByteArray(), download);
		assertEquals("attachment; filename*=UTF-8''%E7%94%A8%E6%88%B7%20list.xls", file.headers().firstValue("Content-Disposition").get());

		File saved = new File(WebTest.root, "saved.xls");
		Files.write(saved.toPath(), file.body());
		DataReader reader = DRW.getDataReader(saved);
		assertEquals(5, reader.countTotalRow());
		assertArrayEquals(new Object[] { "user_id", "username" }, reader.getRow(0));
		assertArrayEquals(new Object[] { "u4", "Dan" }, reader.getRow(4));
		reader.close();
		// After the send, no export file may remain in the plugin's folder.
		assertEquals(0, new File(WebTest.root, "DataExportPlugin").list().length);

		// The session entry was removed by the first download, so the same id now fails.
		assertFalse(json(download).get("success").getAsBoolean());
	}

	@Test
	public void addsTheRequestsFilterAsOneConditionToTheQuery() throws Exception {
		String id = json("sl.service", "Transfers.exportOthers", "sl.filter_where", "user_id='u2' OR user_id='u1'").get("data").getAsString();
		// The service's own query already excludes u1. Because the OR filter is added as one
		// condition, u1 cannot return, and only u2 follows the header.
		assertEquals("user_id\nu2\n", post(BodyHandlers.ofString(), "sl.plugin_service", "1", "sl.service", "DownloadPlugin.download", "id", id).body());
	}

	@Test
	public void refusesAnUnknownDownload() throws Exception {
		// The id is only part of a session key that was never stored, so the download reports the
		// file missing.
		JsonObject resp = json("sl.plugin_service", "1", "sl.service", "DownloadPlugin.download", "id", "../../etc/passwd");
		assertFalse(resp.get("success").getAsBoolean());
		assertTrue(resp.get("message").getAsString().contains("不存在"));
	}
}
