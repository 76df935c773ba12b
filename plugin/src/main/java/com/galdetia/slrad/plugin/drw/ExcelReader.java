/*
 * Reads rows of the first sheet of a workbook, which countTotalRow or getRow opens read-only on
 * first use. Each cell is rendered by DataFormatter with a formula evaluator, so a formula A1*2
 * with A1 = 3 reads as "6". closeFile releases the workbook and clears the sheet, and a later call
 * reopens it.
 */
package com.galdetia.slrad.plugin.drw;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Reads the first sheet of an xls or xlsx workbook; cells come back as the text Excel shows.
 */
public class ExcelReader extends DataReader {

	private Workbook book;

	private Sheet sheet;

	private DataFormatter formatter = new DataFormatter();

	private FormulaEvaluator evaluator;

	@Override
	protected void openFile() throws Exception {
		if (this.book != null)
			return;

		this.book = WorkbookFactory.create(getFile(), null, true);
		this.sheet = this.book.getSheetAt(0);
		this.evaluator = this.book.getCreationHelper().createFormulaEvaluator();
	}

	@Override
	protected void closeFile() throws Exception {
		if (this.book != null) {
			this.book.close();
			this.book = null;
			this.sheet = null;
		}
	}

	@Override
	public int countTotalRow() throws Exception {
		openFile();
		return this.sheet.getLastRowNum() + 1;
	}

	@Override
	public Object[] getRow(int index) throws Exception {
		openFile();
		if (index < 0 || index > this.sheet.getLastRowNum())
			return null;

		Row row = this.sheet.getRow(index);
		// A missing row gives an empty array. getLastCellNum is one past the last cell index, or
		// -1 for a row without cells, which is why it is clamped at 0.
		Object[] values = new Object[row == null ? 0 : Math.max(row.getLastCellNum(), 0)];
		for (int i = 0; i < values.length; i++) {
			values[i] = this.formatter.formatCellValue(row.getCell(i), this.evaluator);
		}
		return values;
	}
}
