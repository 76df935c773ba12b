package com.galdetia.slrad.plugin.drw;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.RandomAccessFile;
import java.util.regex.Pattern;

/**
 * Each line is one row, split on the literal separator. Quotes get no special handling.
 */
public class TextReader extends DataReader {
	private LineNumberReader reader;

	private int currentRowIndex = -1;

	@Override
	public void setSeparator(String separator) {
		// A null separator keeps the previous value.
		if (separator != null)
			this.separator = Pattern.quote(separator);
	}

	@Override
	protected void openFile() throws FileNotFoundException {
		if (this.reader != null)
			return;

		this.reader = new LineNumberReader(new BufferedReader(new FileReader(getFile())));
	}

	@Override
	protected void closeFile() throws IOException {
		if (this.reader != null) {
			this.currentRowIndex = -1;
			this.reader.close();
			this.reader = null;
		}
	}

	@Override
	public int countTotalRow() throws IOException {
		openFile();

		// Skipping to the end makes the line counter count terminators. A final line without a
		// terminator is added below.
		this.reader.skip(getFile().length());
		this.currentRowIndex = this.reader.getLineNumber();

		String lastLine = getLastLine();
		if ((lastLine != null) && (!lastLine.trim().isEmpty())) {
			this.currentRowIndex += 1;
		}
		return this.currentRowIndex;
	}

	/**
	 * The text after the last line break: null when the file ends in a newline, the whole line
	 * for a file without any break, and "" for an empty file.
	 */
	private String getLastLine() throws IOException {
		RandomAccessFile raf = new RandomAccessFile(getFile(), "r");
		long len = raf.length();
		String lastLine = "";
		if (len != 0L) {
			long pos = len;
			while (pos > 0L) {
				raf.seek(pos - 1L);
				byte lastByte = raf.readByte();
				if ((lastByte == 10) || (lastByte == 13)) {
					break;
				}
				pos -= 1L;
			}
			raf.seek(pos);
			lastLine = raf.readLine();
		}
		raf.close();
		return lastLine;
	}

	@Override
	public Object[] getRow(int index) throws IOException {
		openFile();

		// Moving backward, or reading the last row again, is only possible by reopening from the
		// start.
		if (index < this.reader.getLineNumber()) {
			closeFile();
			openFile();
		}

		// Index is the 0-based line number. Past the end, the row is null.
		while ((this.currentRowIndex = this.reader.getLineNumber()) < index) {
			if (this.reader.readLine() == null)
				break;
		}
		Object[] row = null;
		if (this.currentRowIndex == index) {
			String line = this.reader.readLine();
			if (line != null) {
				row = line.split(getSeparator());
			}
		}
		return row;
	}
}
