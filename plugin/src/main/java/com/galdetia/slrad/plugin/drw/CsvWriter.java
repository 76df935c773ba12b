/*
 * Writes rows as delimited text lines, appending to the file and quoting a value that holds a
 * quote, a line break or the separator. The file opens on the first non-empty row and stays open
 * until closeFile.
 */
package com.galdetia.slrad.plugin.drw;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public class CsvWriter extends DataWriter {
	
	public static final String CSV_QUOTE = "\"";

	private PrintWriter writer;
	
	private int currentRowIndex;

	@Override
	protected void createFile() throws Exception {
		if (this.writer != null)
			return;
		
		File file = getFile();
		if (!file.exists() && file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		// Append mode, so writing to an existing file adds lines after its current content.
		this.writer = new PrintWriter(new FileWriter(file, true));
	}

	@Override
	protected void closeFile() throws Exception {
		if (this.writer != null) {
			this.writer.close();
			this.writer = null;
		}
	}

	@Override
	public int writeRow(Object[] row) throws Exception {
		if ((row == null) || (row.length == 0)) {
			return 0;
		}
		
		createFile();
		
		StringBuilder tempRow = new StringBuilder();
		for (Object value : row) {
			tempRow.append(getSeparator());
			// Null and the text "null" in any case are both written as an empty field.
			if ((value == null) || ("null".equalsIgnoreCase(String.valueOf(value)))) {
				value = "";
			}
			String str = String.valueOf(value);
			// Example: a"b becomes "a""b", and with a comma separator x,y becomes "x,y".
			if ((str.indexOf("\"") > -1) || (str.indexOf('\r') > -1) || (str.indexOf('\n') > -1) || (str.indexOf(this.getSeparator()) > -1)) {
				if (str.indexOf("\"") > -1) {
					str = str.replaceAll("\"", "\"\"");
				}
				str = new StringBuilder("\"").append(str).append("\"").toString();
			}
			value = str;
			tempRow.append(value);
		}
		
		// Every value was prefixed by the separator, so dropping the first one leaves a,b,c; the
		// flush after each row keeps the file current before closing.
		this.writer.println(tempRow.substring(getSeparator().length()));
		this.writer.flush();
		
		// Counts only the rows written by this instance, not rows already in an appended file.
		setTotalRow(++this.currentRowIndex);
		
		return 1;
	}

}
