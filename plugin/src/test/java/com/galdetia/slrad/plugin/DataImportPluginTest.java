package com.galdetia.slrad.plugin;

import static com.galdetia.slrad.test.WebTest.json;
import static com.galdetia.slrad.test.WebTest.upload;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galdetia.slrad.plugin.drw.DRW;
import com.galdetia.slrad.plugin.drw.DataWriter;
import com.galdetia.slrad.test.WebTest;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests DataImportPlugin's upload, preview and import cycle through the test web server. preview
 * uploads a file to dataPreview, and the task data it returns (taskid, filePath, totalRow) is
 * posted back to a Transfers import service. The mapping from fields to file columns is sent as
 * repeated fields and fileColumns pairs. Progress is then read and cleared through getTaskStatu
 * and clearTaskStatu under the same taskid.
 */
public class DataImportPluginTest {
	/**
	 * A header and three data lines; "2,bad" is the row that Transfers.importFruit refuses.
	 */
	private static final String CSV = "id,name\n1,apple\n2,bad\n3,pear\n";

	@BeforeClass
	public static void start() throws Exception {
		WebTest.start();
	}

	private static JsonObject preview(String fileName, byte[] data) throws Exception {
		// previewRows 2 limits the HTML table to the header and one data row, as the dataTable
		// assertions show.
		return upload("file", fileName, data, "sl.plugin_service", "1", "sl.service", "DataImportPlugin.dataPreview", "previewRows", "2");
	}

	@Test
	public void previewsAnUploadedCsvOrXlsAndRefusesAnEmptyFile() throws Exception {
		JsonObject csv = preview("fruit.csv", CSV.getBytes(StandardCharsets.UTF_8));
		// totalRow includes the header line, so the four lines give 4.
		assertEquals(4, csv.getAsJsonObject("data").get("totalRow").getAsInt());
		assertEquals(DRW.TYPE_FILE_CSV, csv.getAsJsonObject("data").get("fileType").getAsInt());
		assertEquals("<tr><td>id</td><td>name</td></tr><tr><td>1</td><td>apple</td></tr>", csv.get("dataTable").getAsString());

		File xls = new File(WebTest.root, "fruit.xls");
		DataWriter writer = DRW.getDataWriter(xls);
		writer.writeRow(new Object[] { "id", "name" });
		writer.writeRow(new Object[] { 7, "plum" });
		writer.close();
		JsonObject book = preview("fruit.xls", Files.readAllBytes(xls.toPath()));
		// The header and one data row were written; the int 7 reads back as the text "7".
		assertEquals(2, book.getAsJsonObject("data").get("totalRow").getAsInt());
		assertEquals("<tr><td>id</td><td>name</td></tr><tr><td>7</td><td>plum</td></tr>", book.get("dataTable").getAsString());

		JsonObject empty = preview("empty.csv", new byte[0]);
		assertFalse(empty.get("success").getAsBoolean());
		assertEquals("数据文件无内容，请重新选择！", empty.get("message").getAsString());
		// When no settings are posted, the plugin's settings report 8 preview rows.
		assertEquals(8, json("sl.plugin_service", "1", "sl.service", "DataImportPlugin.toSettingRespMsg").getAsJsonObject("data").get("previewRows").getAsInt());
	}

	@Test
	public void settingsTakeEachFieldsCodeNameAndShowFlag() {
		DataImportPlugin.Settings settings = new DataImportPlugin().settings;
		// Each comma-separated entry is code, then optionally a name and a show flag after colons.
		// A missing name falls back to the code and a missing flag to true, as the three asserts
		// trace.
		settings.setFields("id:编号,price,note:备注:false");
		assertArrayEquals(new Object[] { "id", "编号", true }, settings.getFields().get(0));
		assertArrayEquals(new Object[] { "price", "price", true }, settings.getFields().get(1));
		assertArrayEquals(new Object[] { "note", "备注", false }, settings.getFields().get(2));
	}

	@Test
	public void importsTheValidRowsAndWritesTheRefusedOnesToTheFailedRecords() throws Exception {
		JsonObject task = preview("fruit.csv", CSV.getBytes(StandardCharsets.UTF_8)).getAsJsonObject("data");
		String taskid = task.get("taskid").getAsString();
		// fields and fileColumns pair up by position, taking id from column 0 and name from column
		// 1. hasHeaderRow skips the first line, which leaves three data rows to import.
		JsonObject done = json("sl.service", "Transfers.importFruit", "taskid", taskid, "filePath", task.get("filePath").getAsString(),
				"fileType", "2", "totalRow", "4", "hasHeaderRow", "true", "fields", "id", "fields", "name", "fileColumns", "0",
				"fileColumns", "1", "needFailFile", "true", "showProgressBar", "true");
		// Of the three data rows, the service's row check refuses "bad", so 2 succeed and 1 fails.
		assertEquals("数据导入完成，成功2条，失败1条", done.getAsJsonObject("properties").get("resultMsg").getAsString());
		assertEquals("<option value=\"1\">apple</option><option value=\"3\">pear</option>", json("sl.service", "Transfers.fruit").get("dataOption").getAsString());
		File failed = new File(WebTest.root, "DataImportPlugin/" + done.getAsJsonObject("data").get("failedFile").getAsString());
		// The failed-records file holds the refused row with the callback's message appended as an
		// extra column.
		assertEquals("2,bad,名称无效\n", new String(Files.readAllBytes(failed.toPath()), StandardCharsets.UTF_8));

		String[] statu = { "sl.plugin_service", "1", "sl.service", "DataImportPlugin.getTaskStatu", "taskid", taskid };
		assertEquals(2, json(statu).getAsJsonObject("properties").get("currentRow").getAsInt());
		json("sl.plugin_service", "1", "sl.service", "DataImportPlugin.clearTaskStatu", "taskid", taskid);
		// Once clearTaskStatu has run, the status no longer carries currentRow.
		assertTrue(json(statu).getAsJsonObject("properties").get("currentRow") == null);

		// These imports use the second connection, and a table in another schema that has no name
		// column; each must import its one row.
		assertEquals("数据导入完成，成功1条，失败0条", importRows("Transfers.importConverted", "id,name,color\n8,plum,red\n", "id", "name", "color"));
		assertEquals("数据导入完成，成功1条，失败0条", importRows("Transfers.importArch", "id,name\n5,kiwi\n", "id", "name"));
	}

	/** Imports a csv with a header row, its columns in the order of the fields. */
	private static String importRows(String service, String csv, String... fields) throws Exception {
		// totalRow is taken from the preview's answer rather than counted here.
		JsonObject task = preview("more.csv", csv.getBytes(StandardCharsets.UTF_8)).getAsJsonObject("data");
		ArrayList<String> pairs = new ArrayList<String>(Arrays.asList("sl.service", service, "taskid", task.get("taskid").getAsString(), "filePath",
				task.get("filePath").getAsString(), "fileType", "2", "totalRow", task.get("totalRow").getAsString(), "hasHeaderRow", "true"));
		for (int i = 0; i < fields.length; i++) {
			Collections.addAll(pairs, "fields", fields[i], "fileColumns", String.valueOf(i));
		}
		return json(pairs.toArray(new String[0])).getAsJsonObject("properties").get("resultMsg").getAsString();
	}
}
