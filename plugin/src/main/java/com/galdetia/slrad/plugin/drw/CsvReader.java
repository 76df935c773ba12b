package com.galdetia.slrad.plugin.drw;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class CsvReader extends DataReader {
	
	public static final String CSV_QUOTE = "\"";

	private static final String QUOTE_PLACE_HOLDER = "\u0002";

	private int currentRowIndex = -1;
	
	private BufferedReader reader;
	
	private String csvDelimit;
	
	@Override
	public void setSeparator(String separator) {
		if (separator == null) {
			separator = ",";
		}

		this.separator = Pattern.quote(separator);
		this.csvDelimit = separator;
	}
	
	@Override
	protected void openFile() throws FileNotFoundException {
		if (this.reader != null)
			return;
		
		this.reader = new BufferedReader(new FileReader(getFile()));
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
		while(readNextCsvRow() != null) { }
		return this.currentRowIndex;
	}

	@Override
	public Object[] getRow(int index) throws IOException {
		openFile();
		
		if (index <= this.currentRowIndex) {//已读过的行(含刚读的一行)须从头重读
			closeFile();
			openFile();
		}
		
		while(this.currentRowIndex < index - 1) {
			if (readNextCsvRow() == null) 
				break;
		}
		
		Object[] row = null;
		if (this.currentRowIndex != index - 1) 
			return row;
		
		String line = readNextCsvRow();
		if (line != null) {
			int pos = line.indexOf(CSV_QUOTE);
			if (pos >= 0) {
				//引号内的两个引号为转义引号，起止引号保留
				StringBuilder escaped = new StringBuilder();
				boolean quoted = false;
				for (int i = 0; i < line.length(); i++) {
					if (quoted && line.startsWith(CSV_QUOTE + CSV_QUOTE, i)) {
						escaped.append(QUOTE_PLACE_HOLDER);
						i++;
						continue;
					}
					if (line.startsWith(CSV_QUOTE, i)) quoted = !quoted;
					escaped.append(line.charAt(i));
				}
				line = escaped.toString();
				ArrayList<String> tempRow = new ArrayList<String>();
				
				StringTokenizer token = new StringTokenizer(line, csvDelimit, true);
				
				String lastValue = csvDelimit;//行首视同分隔符之后，首个空字段不丢
				while(token.hasMoreTokens()) {
					String colValue = token.nextToken();
					if (colValue.startsWith(CSV_QUOTE) && !colValue.endsWith(CSV_QUOTE)) {
						do {
							colValue = colValue + token.nextToken();
						} while(!colValue.endsWith(CSV_QUOTE));
					}
					
					if (!(csvDelimit.equals(colValue))) {
						colValue = colValue.replaceAll(CSV_QUOTE, "");
						colValue = colValue.replaceAll(QUOTE_PLACE_HOLDER, CSV_QUOTE);
						
						tempRow.add(colValue);
					} else {
						if (csvDelimit.equals(lastValue)) {
							tempRow.add("");
						}
					}
					
					lastValue = colValue;
				}
				
				row = tempRow.toArray(new String[0]);
			} else {
				row = line.split(getSeparator());
			}
		}
		return row;
	}
	
	private String readNextCsvRow() throws IOException {
		openFile();
		this.currentRowIndex++;
		
		String line = this.reader.readLine();
		if (line == null)
			return null;
		
		int pos = line.indexOf("\"");
		if (pos < 0) 
			return line;
		
		int openQuote = -1, closeQuote = -1;
		while(true) {
			openQuote = line.indexOf("\"", closeQuote + 1);
			
			if (openQuote < 0) break;
			
			closeQuote = line.indexOf("\"", openQuote + 1);
			while(closeQuote < 0) {
				String halfLine = this.reader.readLine();
				if (halfLine == null)
					return line;
				line += "\n" + halfLine;
				
				closeQuote = line.indexOf("\"", openQuote + 1);
			}
		}
		
		return line;
	}
	
}
