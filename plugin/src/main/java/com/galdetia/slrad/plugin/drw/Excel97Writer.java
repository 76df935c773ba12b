/*
 * Writes rows into one sheet of an Excel 97 workbook through the jxl library, choosing each cell's
 * type from its Java value. The workbook and sheet are made on the first write: a new file gets a
 * new workbook, and an existing file is copied so its sheets are kept. A non-empty separator
 * serves as the sheet name. Cells reach the disk only when closeFile writes and closes the
 * workbook.
 */
package com.galdetia.slrad.plugin.drw;

import java.io.File;
import java.util.Date;
import java.util.TimeZone;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Blank;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class Excel97Writer extends DataWriter {

	private WritableWorkbook book;

	private WritableSheet sheet;

	private int currentRowIndex;

	private int beginRowIndex;

	@Override
	protected void createFile() throws Exception {
		if (this.book == null) {
			WorkbookSettings wbSetting = new WorkbookSettings();
			// jxl buffers the workbook being written in a temporary file in the system temp
			// directory.
			wbSetting.setUseTemporaryFileDuringWrite(true);
			wbSetting.setTemporaryFileDuringWriteDirectory(new File(System.getProperty("java.io.tmpdir")));

			File file = getFile();
			if (!file.exists()) {
				if (file.getParentFile() != null) {
					file.getParentFile().mkdirs();
				}
				this.book = Workbook.createWorkbook(file, wbSetting);
			} else {
				// The existing file is read and copied into a writable workbook aimed at the same
				// file, so its earlier sheets survive the rewrite on close.
				this.book = Workbook.createWorkbook(file, Workbook.getWorkbook(file), wbSetting);
			}
		}

		if (this.sheet == null) {
			String sheetName = "Sheet 0";
			int sheetIndex = 0;
			WritableSheet[] sheets = this.book.getSheets();
			if (sheets != null) {
				// The default name and index follow the existing sheets: two sheets give "Sheet 2"
				// at index 2, the end.
				sheetName = "Sheet " + sheets.length;
				sheetIndex = sheets.length;
			}
			if ((getSeparator() != null) && (!this.getSeparator().isEmpty())) {
				sheetName = this.getSeparator();
			}
			// A sheet with that name is reused if it exists; otherwise it is created.
			this.sheet = this.book.getSheet(sheetName);
			if (this.sheet == null)
				this.sheet = this.book.createSheet(sheetName, sheetIndex);
		}
	}

	public Sheet getCurrentSheet() {
		return this.sheet;
	}

	@Override
	protected void closeFile() throws Exception {
		if (this.sheet != null) {
			this.sheet = null;
		}
		if (this.book != null) {
			// Only this write puts the cells on disk, so skipping closeFile loses every row.
			this.book.write();
			this.book.close();
			this.book = null;
		}
	}

	@Override
	public int writeRow(Object[] row) throws Exception {
		if ((row == null) || (row.length == 0)) {
			return 0;
		}
		createFile();

		for (int colIndex = 0; colIndex < row.length; colIndex++) {
			// The row position is beginRowIndex plus the number of rows already written, so
			// changing beginRowIndex moves only the rows written after the change.
			WritableCell cell = createCellByValue(colIndex, this.currentRowIndex + this.beginRowIndex, row[colIndex]);
			this.sheet.addCell(cell);
		}
		setTotalRow(++this.currentRowIndex);

		return 1;
	}

	/**
	 * Places one cell at any position, skips null values and leaves the row count unchanged.
	 */
	public void writeCell(int colIndex, int rowIndex, Object value) throws Exception {
		if (value == null) {
			return;
		}
		createFile();

		WritableCell cell = createCellByValue(colIndex, rowIndex, value);
		this.sheet.addCell(cell);
	}

	public int getCurrentRowIndex() {
		return this.currentRowIndex + this.beginRowIndex;
	}

	public void setBeginRowIndex(int beginRowIndex) {
		this.beginRowIndex = beginRowIndex;
	}

	private WritableCell createCellByValue(int colIndex, int rowIndex, Object value) {
		WritableCell cell = null;
		// The text "null" in any case also becomes a blank cell.
		if ((value == null) || ("null".equalsIgnoreCase(String.valueOf(value)))) {
			cell = new Blank(colIndex, rowIndex);
		} else if ((value instanceof Boolean)) {
			cell = new jxl.write.Boolean(colIndex, rowIndex, (Boolean) value);
		} else if ((value instanceof Number)) {
			// Numbers pass through their string form to a double.
			cell = new jxl.write.Number(colIndex, rowIndex, Double.parseDouble(value.toString()));
		} else if ((value instanceof Date)) {
			// Shifts the instant by the default time zone's raw offset, which leaves out daylight
			// saving, before jxl stores it.
			Date date = new Date(((Date) value).getTime() + TimeZone.getDefault().getRawOffset());
			cell = new DateTime(colIndex, rowIndex, date);
		} else {
			cell = new Label(colIndex, rowIndex, String.valueOf(value));
		}
		return cell;
	}

}
