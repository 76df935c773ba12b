/*
 * Runs a SQL expression against a supplied JDBC connection and writes every result row into an
 * XLS, CSV or delimited text file, which can then be returned as a download response. All the
 * public export methods lead into toFile. On first use it creates a randomly named file, builds
 * the prepared SQL from request parameters and can merge in a request filter clause. It then binds
 * the values, reads the column labels through readRsMeta, and writes a header and the data rows
 * through a DataWriter. The file, the writer and the column arrays are instance state: setters
 * must run before toFile, and respMsg only after it.
 */
package com.galdetia.slrad.plugin;

import com.galdetia.slrad.Params;
import com.galdetia.slrad.RespMsg;
import com.galdetia.slrad.config.Configurator;
import com.galdetia.slrad.data.SQLResolver;
import com.galdetia.slrad.plugin.drw.DRW;
import com.galdetia.slrad.plugin.drw.DataWriter;
import com.galdetia.slrad.web.WebContext;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 数据导出插件
 */

public class DataExportPlugin {

    private static Log logger = LogFactory.getLog(DataExportPlugin.class);
    /**
     * Exports go under this web-relative directory, resolved through WebContext.getRealPath.
     */
    private static final String DEFAULT_PATH = "/DataExportPlugin/";

    private Connection conn;
    private Params params;
    private Configurator configurator;
    /**
     * When true, the column labels are written as the first row, before any data.
     */
    private boolean containsHeader = true;

    private File file;
    /**
     * Created in toFile only when still null, so an injected writer is used as-is; with
     * autoFlushFile off it stays open, letting later toFile calls write into the same file.
     */
    DataWriter dw;
    private String fileName;
    /**
     * When true, a non-empty filter-where request parameter is merged into each query.
     */
    private boolean autoAppendWhere = true;
    /**
     * When true, the writer is closed at the end of each toFile call, whether it succeeds or
     * fails.
     */
    private boolean autoFlushFile = true;

    private int colsNum;
    private String[] fields;
    /**
     * Kept sorted because readRsMeta looks labels up with Arrays.binarySearch; while null, every
     * string-typed column is converted instead.
     */
    private String[] charsetCvtFields;
    /**
     * Indexed from 0 while JDBC columns start at 1; all entries stay false unless DbUtil says the
     * connection needs charset conversion.
     */
    private boolean[] needCharsetCvtField;

    /**
     * Params and Configurator are taken from WebContext here, so the plugin must be built within
     * the request whose parameters the SQL should use.
     */
    public DataExportPlugin(Connection conn) {
        params = WebContext.getParams();
        configurator = WebContext.getConfigurator();
        this.conn = conn;
    }

    public File toXlsFile(String sqlExpression) {
        return toFile(DRW.TYPE_FILE_XLS, sqlExpression, null);
    }

    public File toXlsFile(String sqlExpression, String sheetName) {
        return toFile(DRW.TYPE_FILE_XLS, sqlExpression, sheetName);
    }

    public File toCsvFile(String sqlExpression) {
        // The separator slot of toFile carries a fixed comma here, while for XLS the same slot
        // carries the sheet name.
        return toFile(DRW.TYPE_FILE_CSV, sqlExpression, ",");
    }

    public File toTxtFile(String sqlExpression, String separator) {
        return toFile(DRW.TYPE_FILE_TXT, sqlExpression, separator);
    }

    /**
     * The list is split on commas without trimming, so "A, B" yields " B", which never matches the
     * label "B"; call this before toFile.
     */
    public void setCharsetCvtFields(String charsetCvtFieldList) {
        charsetCvtFields = charsetCvtFieldList.split(",");
        if (charsetCvtFields.length > 1) {
            Arrays.sort(charsetCvtFields);
        }
    }

    /**
     * Only String values are passed through toDbChar, and only when the connection needs charset
     * conversion; the index is 1-based.
     */
    private void pstSetObject(PreparedStatement pst, int index, Object obj) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("pst.setObject(").append(index).append(", ").append(obj).append(")").toString());
        }
        if (Configurator.getDbUtil().isNeedCharsetConvertSupport(conn) && obj != null && obj instanceof String) {
            pst.setObject(index, Configurator.getDbUtil().toDbChar(conn, obj));
        } else {
            pst.setObject(index, obj);
        }
    }

    /**
     * Labels come from getColumnLabel, so SQL aliases become header text. With charsetCvtFields
     * [CODE, NAME] and columns NAME, AGE, the flags become true, false.
     */
    private void readRsMeta(ResultSetMetaData rsmd) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("Reading ResultSetMetaData ...");
        }
        colsNum = rsmd.getColumnCount();
        fields = new String[colsNum];
        needCharsetCvtField = new boolean[colsNum];
        for (int i = 1; i <= colsNum; i++) {
            fields[i - 1] = rsmd.getColumnLabel(i);
            if (Configurator.getDbUtil().isNeedCharsetConvertSupport(conn)) {
                if (charsetCvtFields != null) {
                    // binarySearch returns a non-negative index only when the label is present,
                    // and the match is case-sensitive.
                    needCharsetCvtField[i - 1] = Arrays.binarySearch(charsetCvtFields, fields[i - 1]) > -1;
                } else {
                    needCharsetCvtField[i - 1] = Configurator.getDbUtil().isStringField(rsmd.getColumnType(i));
                }
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("Columns Label :").append(Arrays.toString(fields)).toString());
        }
    }

    /**
     * The separator is only used when the writer is created here; any failure, SQL errors
     * included, surfaces as an IllegalArgumentException.
     */
    public File toFile(int fileType, String sqlExpression, String separator) {
        // A UUID name plus the type's extension keeps concurrent exports apart; a file given
        // through setFile skips this step.
        if (file == null) {
            String tmpName = new StringBuilder(UUID.randomUUID().toString()).append(DRW.getExtByFileType(fileType)).toString();
            file = WebContext.getRealPath(new StringBuilder(DEFAULT_PATH).append(tmpName).toString());
        }
        try {
            PreparedStatement pst = null;
            try {
                if (dw == null) {
                    dw = DRW.getDataWriter(file, fileType, separator);
                }
                SQLResolver sqlReso = new SQLResolver(sqlExpression, params, new Object[]{null, null});
                String sql = sqlReso.getPreparedSQL();

                if (autoAppendWhere && params != null) {
                    String filterWhere = params.getString(Configurator.KEY_FILTER_WHERE);
                    if (filterWhere != null && !filterWhere.isEmpty()) {
                        // 请求传入的条件不直接拼入SQL：字面量按参数绑定，排在原SQL的参数之后
                        SQLResolver filterReso = SQLResolver.filter(filterWhere);
                        filterWhere = filterReso.getPreparedSQL();
                        sqlReso.getPreparedValues().addAll(filterReso.getPreparedValues());
                        // The whole filter SQL text is converted to the database charset, just as
                        // bound string values are.
                        if (Configurator.getDbUtil().isNeedCharsetConvertSupport(conn)) {
                            filterWhere = Configurator.getDbUtil().toDbChar(conn, filterWhere);
                        }
                        // 检查是否有 order by
                        String order = "";
                        // A trailing ORDER BY is cut off and appended again so the filter joins
                        // the WHERE part. For example, "select a from t where b=? order by a" with
                        // filter "c=?" becomes "select a from t where b=?  AND c=? order by a".
                        int orderPos = sql.toLowerCase().lastIndexOf("order by");
                        if (orderPos != -1) {
                            order = sql.substring(orderPos);
                            sql = sql.substring(0, orderPos);
                        }
                        // 检查是否有 where
                        int wherePos = sql.toLowerCase().indexOf("where");
                        if (wherePos != -1) {
                            sql += " AND " + filterWhere;
                        } else {
                            sql += " WHERE " + filterWhere;
                        }
                        sql += " " + order;
                    }
                }

                pst = conn.prepareStatement(sql);
                if (logger.isDebugEnabled()) {
                    logger.debug(new StringBuilder("Filling pst[").append(sql).append("]...").toString());
                }

                // JDBC parameter positions start at 1, so the index is increased before each bind.
                int index = 0;
                for (Object obj : sqlReso.getPreparedValues()) {
                    index++;
                    pstSetObject(pst, index, obj);
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("pst.executeQuery ...");
                }

                ResultSet rs = pst.executeQuery();
                // The metadata must be read first, because fields and needCharsetCvtField are
                // rebuilt for each query and drive both the header and the loop.
                readRsMeta(rs.getMetaData());
                if (containsHeader) {
                    dw.writeRow(fields);
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("Iterating ResultSet ...");
                }
                int totalDataRow = 0;
                while (rs.next()) {
                    Object[] rowData = new Object[colsNum];
                    for (int i = 1; i <= colsNum; i++) {
                        Object value = rs.getObject(i);
                        if (needCharsetCvtField[i - 1]) {
                            value = Configurator.getDbUtil().fromDbChar(conn, value);
                        }
                        // Remaining byte arrays are decoded with the configured default charset;
                        // if the charset is unknown, a warning is logged and the raw bytes are
                        // written.
                        if (value instanceof byte[] && configurator != null) {
                            byte[] bytes = (byte[]) value;
                            try {
                                value = new String(bytes, configurator.getDefaultCharset());
                            } catch (UnsupportedEncodingException e) {
                                logger.warn("Convert byte[] to String failed.", e);
                            }
                        }
                        rowData[i - 1] = value;
                    }
                    // This counts only this query's data rows, for the debug message.
                    totalDataRow++;
                    dw.writeRow(rowData);
                }
                if (logger.isDebugEnabled()) {
                    logger.debug(totalDataRow + " row(s) data affected,"
                            + dw.getTotalRow() + " row(s) exported.");
                }
            } finally {
                // Closing the statement also closes its ResultSet under JDBC rules.
                if (pst != null) {
                    pst.close();
                }
                // With autoFlushFile off, the caller has to close the writer it kept through
                // setDataWriter.
                if (autoFlushFile && dw != null) {
                    dw.close();
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Data export failed.", e);
        }
        return file;
    }

    /**
     * toFile must have run first, because file is used directly. The download name falls back to
     * the generated UUID name unless setFileName was called. The path is passed as absolute, with
     * auto-delete turned on.
     */
    public RespMsg respMsg() {
        if (fileName == null) {
            fileName = file.getName();
        }
        DownloadPlugin dp = new DownloadPlugin(file.getAbsolutePath());
        dp.setAbsolute(true);
        dp.setAutoDelete(true);
        dp.setName(fileName);
        return dp.respMsg();
    }

    /**
     * Set this before toFile, since toFile only generates a name while file is null.
     */
    public void setFile(File file) {
        this.file = file;
    }

    /**
     * An injected writer ignores the file type and separator that toFile receives.
     */
    public void setDataWriter(DataWriter dw) {
        this.dw = dw;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setContainsHeader(boolean containsHeader) {
        this.containsHeader = containsHeader;
    }

    public boolean isAutoAppendWhere() {
        return autoAppendWhere;
    }

    public void setAutoAppendWhere(boolean autoAppendWhere) {
        this.autoAppendWhere = autoAppendWhere;
    }

    public boolean isAutoFlushFile() {
        return autoFlushFile;
    }

    public void setAutoFlushFile(boolean autoFlushFile) {
        this.autoFlushFile = autoFlushFile;
    }
}
