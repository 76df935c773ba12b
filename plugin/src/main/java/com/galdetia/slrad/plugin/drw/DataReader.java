/*
 * Base for row readers of data files: subclasses open the file, count its rows and return one row
 * by zero-based index, with null past the last row. getRows collects a range by calling getRow for
 * each index, and close hands off to closeFile.
 */
package com.galdetia.slrad.plugin.drw;

import java.io.File;
import java.util.ArrayList;

/**
 * 数据文件读取器,行索引从0开始,超出末行的行为null
 */
public abstract class DataReader {

	protected String separator = ",";

	private File file;

	private int fileType;

	public String getSeparator() {
		return this.separator;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public File getFile() {
		return this.file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	protected abstract void openFile() throws Exception;

	protected abstract void closeFile() throws Exception;

	public abstract int countTotalRow() throws Exception;

	public abstract Object[] getRow(int index) throws Exception;

	/**
	 * 读取from至to行(均包含)
	 */
	public ArrayList<Object[]> getRows(int from, int to) throws Exception {
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		// Both ends are inclusive, so getRows(0, n - 1) returns n rows; an index past the end adds
		// a null entry.
		for (int i = from; i <= to; i++) {
			rows.add(getRow(i));
		}
		return rows;
	}

	public void close() throws Exception {
		closeFile();
	}
}
