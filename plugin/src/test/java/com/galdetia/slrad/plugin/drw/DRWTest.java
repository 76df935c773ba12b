/*
 * Round-trips rows through DRW's writers and readers for txt with ";", csv with "," and xls, and
 * checks row counts, ranges and the null past the end. It also checks that an xlsx is read from
 * its first sheet only. A final test shows that text line counting gives the same count with or
 * without a trailing newline.
 */
package com.galdetia.slrad.plugin.drw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

public class DRWTest {
	/**
	 * The values hold separators, quotes and an empty cell, and each must read back unchanged as a
	 * string through every format.
	 */
	private static final Object[][] ROWS = { { "id", "name", "note" }, { "1", "a,b", "\"x\"" }, { "2", "say \"hi\"", "say \"hi\" twice" },
			{ "3", "x,\"", "y" }, { "", "\"q\"", "z" } };

	@Test
	public void writesTxtCsvAndXlsAndReadsThemBack() throws Exception {
		File dir = Files.createTempDirectory("drw").toFile();
		// Each entry gives a file name and the separator passed to both writer and reader; xls
		// gets null.
		String[][] types = { { "data.txt", ";" }, { "data.csv", "," }, { "data.xls", null } };
		for (String[] type : types) {
			File file = new File(dir, type[0]);
			DataWriter writer = DRW.getDataWriter(file, type[1]);
			for (Object[] row : ROWS) {
				writer.writeRow(row);
			}
			assertEquals(type[0], ROWS.length, writer.getTotalRow());
			writer.close();
			DataReader reader = DRW.getDataReader(file, type[1]);
			assertEquals(type[0], ROWS.length, reader.countTotalRow());
			assertArrayEquals(type[0], ROWS, reader.getRows(0, ROWS.length - 1).toArray());
			assertArrayEquals(type[0], ROWS[ROWS.length - 1], reader.getRow(ROWS.length - 1));
			// One index past the last row returns null instead of throwing.
			assertNull(reader.getRow(ROWS.length));
			reader.close();
		}
	}

	@Test
	public void readsTheFirstSheetOfAnXlsx() throws Exception {
		File file = File.createTempFile("data", ".xlsx");
		try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			Row row = book.createSheet("fruit").createRow(0);
			row.createCell(0).setCellValue(3);
			row.createCell(1).setCellValue("pear");
			row.createCell(2).setCellFormula("A1*2");
			// The row on this second sheet must not be counted.
			book.createSheet("other").createRow(0).createCell(0).setCellValue("no");
			book.write(out);
		}
		DataReader reader = DRW.getDataReader(file);
		assertEquals(1, reader.countTotalRow());
		assertArrayEquals(new Object[] { "3", "pear", "6" }, reader.getRow(0));
		reader.close();
	}

	@Test
	public void textReaderCountsEveryLineWhetherOrNotTheLastEndsTheFile() throws Exception {
		File file = File.createTempFile("lines", ".txt");
		// Three lines that end with a newline count as 3, not 4; below, a single line with no
		// newline counts as 1.
		Files.write(file.toPath(), "a;1\nb;2\nc;3\n".getBytes(StandardCharsets.UTF_8));
		DataReader reader = DRW.getDataReader(file, ";");
		assertEquals(3, reader.countTotalRow());
		assertArrayEquals(new Object[] { "c", "3" }, reader.getRow(2));
		reader.close();
		Files.write(file.toPath(), "x;1".getBytes(StandardCharsets.UTF_8));
		reader = DRW.getDataReader(file, ";");
		assertEquals(1, reader.countTotalRow());
		reader.close();
	}
}
