/*
 * Picks a reader or writer class for a file from its extension and builds it ready for use.
 * Extensions map to the integer type constants, and each type maps to a registered DataReader or
 * DataWriter class; the regist methods can change or extend both maps at runtime. The factory
 * methods create the class through its no-argument constructor and pass it the type, file and
 * separator. Readers are opened at once, while writers create their file only when they first
 * write.
 */
package com.galdetia.slrad.plugin.drw;

import java.io.File;
import java.util.HashMap;
import java.util.Set;

public class DRW {
	
	public static final int TYPE_FILE_UNSUPPORT = -1;

	public static final int TYPE_FILE_TXT = 1;

	public static final int TYPE_FILE_CSV = 2;

	public static final int TYPE_FILE_XLS = 3;

	public static final int TYPE_FILE_XLSX = 4;
	
	/**
	 * Maps an extension, written in lower case with its dot, to a file type; several extensions
	 * may share one type.
	 */
	private static final HashMap<String, Integer> fileTypeExts = new HashMap<String, Integer>();

	private static HashMap<Integer, Class<? extends DataReader>> typeReaderRegisters;

	private static HashMap<Integer, Class<? extends DataWriter>> typeWriterRegisters;

	static {
		fileTypeExts.put(".txt", TYPE_FILE_TXT);
		fileTypeExts.put(".csv", TYPE_FILE_CSV);
		fileTypeExts.put(".xls", TYPE_FILE_XLS);
		fileTypeExts.put(".xlsx", TYPE_FILE_XLSX);

		typeReaderRegisters = new HashMap<Integer, Class<? extends DataReader>>();
		typeReaderRegisters.put(TYPE_FILE_CSV, CsvReader.class);
		typeReaderRegisters.put(TYPE_FILE_TXT, TextReader.class);
		typeReaderRegisters.put(TYPE_FILE_XLS, ExcelReader.class);
		// Both Excel types read through ExcelReader.
		typeReaderRegisters.put(TYPE_FILE_XLSX, ExcelReader.class);

		typeWriterRegisters = new HashMap<Integer, Class<? extends DataWriter>>();
		typeWriterRegisters.put(TYPE_FILE_CSV, CsvWriter.class);
		typeWriterRegisters.put(TYPE_FILE_TXT, TextWriter.class);
		// No writer is registered for TYPE_FILE_XLSX, so getDataWriter throws for .xlsx unless
		// registWriter adds one.
		typeWriterRegisters.put(TYPE_FILE_XLS, Excel97Writer.class);
	}

	public static DataReader getDataReader(File file) throws Exception {
		int fileType = getFileTypeByName(file.getName());
		String separator = ",";
		// Spreadsheet types get a null separator instead of a comma by default.
		if ((fileType == TYPE_FILE_XLS) || (fileType == TYPE_FILE_XLSX)) {
			separator = null;
		}
		return getDataReader(file, fileType, separator);
	}

	public static DataReader getDataReader(File file, String separator) throws Exception {
		int fileType = getFileTypeByName(file.getName());
		return getDataReader(file, fileType, separator);
	}

	public static DataReader getDataReader(File file, int fileType, String separator) throws Exception {
		DataReader dr = null;

		Class<? extends DataReader> clazz = typeReaderRegisters.get(fileType);
		if (clazz == null) {
			// Unknown extensions resolve to TYPE_FILE_UNSUPPORT, which has no reader, and end up
			// here.
			throw new IllegalArgumentException("Unregistered file type '" + fileType + "' of file '" + file.getAbsolutePath() + "'");
		}
		// The registered class needs an accessible no-argument constructor.
		dr = clazz.newInstance();
		dr.setFileType(fileType);
		dr.setFile(file);
		dr.setSeparator(separator);
		// Because the reader is opened here, a missing file fails while the reader is being
		// created.
		dr.openFile();

		return dr;
	}

	public static DataWriter getDataWriter(File file) throws Exception {
		int fileType = getFileTypeByName(file.getName());
		String separator = ",";
		if ((fileType == TYPE_FILE_XLS) || (fileType == TYPE_FILE_XLSX)) {
			separator = null;
		}
		return getDataWriter(file, fileType, separator);
	}

	public static DataWriter getDataWriter(File file, String separator) throws Exception {
		int fileType = getFileTypeByName(file.getName());
		return getDataWriter(file, fileType, separator);
	}

	public static DataWriter getDataWriter(File file, int fileType, String separator) throws Exception {
		DataWriter dw = null;

		Class<? extends DataWriter> clazz = typeWriterRegisters.get(fileType);
		if (clazz == null) {
			throw new IllegalArgumentException("Unregistered file type '" + fileType + "' of file '" + file.getAbsolutePath() + "'");
		}
		dw = clazz.newInstance();
		dw.setFileType(fileType);
		dw.setFile(file);
		dw.setSeparator(separator);

		return dw;
	}

	/**
	 * Example: "Data.CSV" is lowered to "data.csv", the last dot gives ".csv", and the result is
	 * TYPE_FILE_CSV; for "a.tar.xlsx" only ".xlsx" counts.
	 */
	public static int getFileTypeByName(String fileName) {
		if (fileName == null) {
			throw new NullPointerException("file name can't be null.");
		}
		fileName = fileName.toLowerCase();

		String fileExt = "";
		int pos = fileName.lastIndexOf('.');
		// pos > 0, so a name that only starts with a dot, such as ".csv", has no extension and is
		// unsupported.
		if (pos > 0) {
			fileExt = fileName.substring(pos);
		}

		int type = TYPE_FILE_UNSUPPORT;
		if (fileTypeExts.containsKey(fileExt)) {
			type = fileTypeExts.get(fileExt);
		}
		return type;
	}

	/**
	 * Unlike getFileTypeByName, this matches the extension as given, so it must include the dot
	 * and match the stored case.
	 */
	public static int getFileTypeByExt(String fileExtName) {
		int type = TYPE_FILE_UNSUPPORT;
		if (fileTypeExts.containsKey(fileExtName)) {
			type = fileTypeExts.get(fileExtName);
		}
		return type;
	}

	/**
	 * Returns the first matching extension found, or null; when a type has several extensions, the
	 * HashMap order decides which one is returned.
	 */
	public static String getExtByFileType(int type) {
		String extension = null;
		Set<String> exts = fileTypeExts.keySet();
		for (String ext : exts) {
			if (fileTypeExts.get(ext) == type) {
				extension = ext;
				break;
			}
		}
		return extension;
	}

	/**
	 * Registrations change the shared static maps, so they affect every later lookup.
	 */
	public static void registFileType(String ext, int type) {
		fileTypeExts.put(ext, type);
	}

	public static void registReader(int fileType, Class<? extends DataReader> clazz) {
		typeReaderRegisters.put(fileType, clazz);
	}

	public static void registWriter(int fileType, Class<? extends DataWriter> clazz) {
		typeWriterRegisters.put(fileType, clazz);
	}

}
