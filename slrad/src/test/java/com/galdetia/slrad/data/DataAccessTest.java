/*
 * Checks DataAccess writes end to end by posting form pairs to Items services on the running
 * broker and reading the JSON replies. The helper rows asserts success and returns the
 * affected-row count, while find reads a row back by id. All tests share one server, started once
 * for the class, and one item table, so each test keeps to its own ids (1–3, 20–22, 30–31, 40–46,
 * 50). The upload tests follow each stored file under the web root's pics directory from insert to
 * removal.
 */
package com.galdetia.slrad.data;

import static com.galdetia.slrad.test.WebTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.galdetia.slrad.test.WebTest;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

public class DataAccessTest {

	@BeforeClass
	public static void start() throws Exception {
		WebTest.start();
	}

	/**
	 * Success is asserted first, with the whole reply as the failure text. A refused write then
	 * shows the server's message rather than failing later on a missing properties.rows.
	 */
	private static int rows(String... pairs) throws Exception {
		JsonObject resp = json(pairs);
		assertTrue(resp.toString(), resp.get("success").getAsBoolean());
		return resp.getAsJsonObject("properties").get("rows").getAsInt();
	}

	private static JsonObject find(int id) throws Exception {
		// Returns null when the reply has no data member; the tests use that to mean the row is
		// gone.
		return json("sl.service", "Items.find", "id", String.valueOf(id)).getAsJsonObject("data");
	}

	@Test
	public void writesRowsAndCountsThem() throws Exception {
		// Repeated names are paired by position, so this inserts (1,a,5) and (2,b,6) and counts 2
		// rows.
		assertEquals(2, rows("sl.service", "Items.append", "id", "1", "id", "2", "name", "a", "name", "b", "qty", "5", "qty", "6"));
		// appendArgs takes its values from setArgs rather than the form, inserting (3,c,5).
		assertEquals(1, rows("sl.service", "Items.appendArgs", "id", "3", "name", "c", "qty", "5"));
		assertEquals(1, rows("sl.service", "Items.update", "id", "1", "name", "a1"));
		assertEquals("a1", find(1).get("name").getAsString());
		// At this point rows 1 and 3 have qty 5 and row 2 has 6, so exactly 2 rows are renamed.
		assertEquals(2, rows("sl.service", "Items.updateByQty", "qty", "5", "name", "five"));
		assertEquals("five", find(3).get("name").getAsString());
		// Row 2's qty of 6 plus 10 gives the 16 checked next.
		assertEquals(1, rows("sl.service", "Items.addQty", "id", "2", "add", "10"));
		assertEquals(16, find(2).get("qty").getAsInt());

		// Each delete variant removes one of the three rows; after the last one, find(3) has
		// nothing to return.
		assertEquals(1, rows("sl.service", "Items.delete", "id", "1"));
		assertEquals(1, rows("sl.service", "Items.deleteArgs", "id", "2"));
		assertEquals(1, rows("sl.service", "Items.deleteByArg", "id", "3"));
		assertTrue(find(3) == null);
	}

	@Test
	public void deletesByTheRequestsFilter() throws Exception {
		// Rows 20 and 21 get qty 100 and row 22 gets qty 1, so only the first two match the filter
		// below.
		rows("sl.service", "Items.append", "id", "20", "id", "21", "id", "22", "qty", "100", "qty", "100", "qty", "1");
		// With no argument, deleteByCondition takes its condition from sl.filter_where.
		assertEquals(2, rows("sl.service", "Items.deleteFiltered", "sl.filter_where", "qty=100"));
		assertEquals(1, find(22).get("qty").getAsInt());
	}

	@Test
	public void theFirstFailingRuleStopsTheWrite() throws Exception {
		// Row 30 must exist first so that the duplicate-id rule fires for the next request.
		rows("sl.service", "Items.append", "id", "30", "qty", "50");
		JsonObject taken = json("sl.service", "Items.appendChecked", "id", "30", "qty", "60");
		assertFalse(taken.get("success").getAsBoolean());
		assertEquals("编号已存在", taken.get("message").getAsString());
		// Id 31 passes the first rule, but the second fails because row 30's qty of 50 is above
		// 10.
		JsonObject small = json("sl.service", "Items.appendChecked", "id", "31", "qty", "10");
		assertEquals("数量过小", small.get("message").getAsString());
		// A refused rule leaves nothing written.
		assertTrue(find(31) == null);
		// With qty 70 the second rule's query must come back empty; the insert then counts 1 row.
		assertEquals(1, rows("sl.service", "Items.appendChecked", "id", "31", "qty", "70"));
	}

	@Test
	public void savesUploadsUnderNewNamesAndRemovesTheFilesOfDeletedRows() throws Exception {
		JsonObject saved = WebTest.upload("pic", "Photo.PNG", "png bytes".getBytes(StandardCharsets.UTF_8), "sl.service", "Items.savePic", "id", "40");
		assertTrue(saved.get("success").getAsBoolean());
		String name = find(40).get("pic").getAsString();
		// The stored name is 36 hex digits and dashes plus the extension, lowercased from ".PNG"
		// to ".png".
		assertTrue(name, name.matches("[0-9a-f-]{36}\\.png"));
		File file = new File(WebTest.root, "pics/" + name);
		assertEquals("png bytes", new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

		// Deleting the row also deletes the file it names.
		assertEquals(1, rows("sl.service", "Items.deletePic", "id", "40"));
		assertFalse(file.exists());
	}

	@Test
	public void removesTheFileOfADeletedRowOfATableInASchema() throws Exception {
		// The schema parameter makes the service write arch.doc instead of item.
		WebTest.upload("pic", "d.png", "arch doc".getBytes(StandardCharsets.UTF_8), "sl.service", "Items.savePic", "schema", "arch", "id", "1");
		File file = null;
		// The stored name is not returned here, so the file is found by its content, and the last
		// match wins. If nothing matches, file stays null and the check below throws.
		for (File f : new File(WebTest.root, "pics").listFiles()) {
			file = "arch doc".equals(new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) ? f : file;
		}
		assertEquals(1, rows("sl.service", "Items.deletePic", "schema", "arch", "id", "1"));
		assertFalse(file.exists());
	}

	/**
	 * Uploads a file for the row and returns the File its pic column now points to.
	 */
	private static File savePic(int id, String name) throws Exception {
		WebTest.upload("pic", "p.png", "png".getBytes(StandardCharsets.UTF_8), "sl.service", "Items.savePic", "id", String.valueOf(id), "name", name);
		return new File(WebTest.root, "pics/" + find(id).get("pic").getAsString());
	}

	@Test
	public void keepsTheFileOfARolledBackDeleteWhenALaterRequestOnItsThreadSucceeds() throws Exception {
		// deletePicThenFail deletes the row, then returns false so the write is rolled back. Its
		// message carries the worker thread's name.
		File file = savePic(41, "t1");
		String thread = json("sl.service", "Items.deletePicThenFail", "id", "41").get("message").getAsString();
		// A later successful request on that same thread must neither remove the file nor clear
		// the row's pic.
		assertEquals(thread, json("sl.service", "Web.thread").get("message").getAsString());
		assertTrue(file.exists());
		assertEquals(file.getName(), find(41).get("pic").getAsString());
	}

	@Test
	public void deletingByAConditionWithSeveralValuesRemovesTheFilesOfEveryRow() throws Exception {
		File t4 = savePic(44, "t4");
		File t5 = savePic(45, "t5");
		// The name condition takes both values, so both rows are deleted and each row's file is
		// removed.
		assertEquals(2, rows("sl.service", "Items.deletePicsByName", "name", "t4", "name", "t5"));
		assertFalse(t4.exists());
		assertFalse(t5.exists());
	}

	@Test
	public void anUpdateWithArgsRemovesTheOldFileOfTheRow() throws Exception {
		File file = savePic(46, "t6");
		// The args are name, qty, pic and id; ${3} picks the id, and the empty pic replaces the
		// old file, which is removed.
		assertEquals(1, rows("sl.service", "Items.clearPicArgs", "row", "46"));
		assertFalse(file.exists());
		assertEquals("cleared", find(46).get("name").getAsString());
	}

	@Test
	public void convertsTextForAPoolWithACharsetAndBack() throws Exception {
		rows("sl.service", "Items.appendConverted", "id", "50", "name", "中文");
		// Read back through the cvt pool, the text returns unchanged.
		assertEquals("中文", json("sl.service", "Items.find", "id", "50", "pool", "cvt").getAsJsonObject("data").get("name").getAsString());
		// Through main, the stored text is the GBK bytes read as ISO-8859-1, which shows the cvt
		// pool converts on both write and read.
		assertEquals(new String("中文".getBytes("GBK"), "ISO-8859-1"), find(50).get("name").getAsString());
		assertNotEquals("中文", find(50).get("name").getAsString());
	}
}
