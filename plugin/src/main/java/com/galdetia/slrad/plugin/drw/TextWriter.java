/*
 * Appends rows of values as separator-joined text lines to the file given by getFile. It opens the
 * writer lazily on the first non-empty row and keeps it until closeFile runs. Each row is flushed
 * at once and raises the row total.
 */
package com.galdetia.slrad.plugin.drw;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public class TextWriter extends DataWriter {

    private PrintWriter writer;

    private int currentRowIndex;

    @Override
    protected void createFile() throws Exception {
        if (writer == null) {
            File f = getFile();
            if (!f.exists()) {
                f.getParentFile().mkdirs();
            }
            // Append mode keeps existing content, so reopening after closeFile continues the same
            // file.
            writer = new PrintWriter(new FileWriter(f, true));
        }
    }

    @Override
    protected void closeFile() throws Exception {
        if (writer != null) {
            writer.close();
            writer = null;
        }
    }

    @Override
    public int writeRow(Object[] values) throws Exception {
        if (values == null || values.length == 0) {
            return 0;
        }
        this.createFile();
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            sb.append(getSeparator());
            // Null, or any value whose text is "null" in any case, becomes an empty field, so
            // {"a", null, "NULL"} with "," gives "a,,".
            value = value == null || "null".equalsIgnoreCase(String.valueOf(value)) ? "" : value;
            sb.append(value);
        }
        // drop the leading separator
        writer.println(sb.substring(getSeparator().length()));
        writer.flush();
        // closeFile never resets this counter, so the total keeps growing across reopenings.
        this.setTotalRow(++currentRowIndex);
        return 1;
    }

}
