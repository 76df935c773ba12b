/*
 * Base for row writers of data files: holds the target file, file type, separator and a row count,
 * and leaves file creation, row writing and closing to subclasses, with close handing off to
 * closeFile.
 */
package com.galdetia.slrad.plugin.drw;

import java.io.File;

/**
 * 数据文件写入器,close时关闭文件
 */
public abstract class DataWriter {

	private File file;

	private int fileType;

	private String separator;

	/**
	 * This class only stores the count; getTotalRow returns whatever setTotalRow last set.
	 */
	private int totalRow;

	public File getFile() {
		return this.file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	public String getSeparator() {
		return this.separator;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public int getTotalRow() {
		return this.totalRow;
	}

	public void setTotalRow(int totalRow) {
		this.totalRow = totalRow;
	}

	protected abstract void createFile() throws Exception;

	protected abstract void closeFile() throws Exception;

	public abstract int writeRow(Object[] row) throws Exception;

	public void close() throws Exception {
		closeFile();
	}
}
