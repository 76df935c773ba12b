/*
 * Builds and runs INSERT, UPDATE and DELETE statements against one table, taking column lists from
 * the table metadata and values either from the request Params (one value per record, by position)
 * or from positional args. A caller constructs it on a connection and table, optionally sets
 * fields, args, multitermSize, file paths and rules, then calls one write method; each write
 * method first runs checkRules, prepares a statement, binds values for each record and adds the
 * affected counts to rows. Uploaded FileItem values are written to disk under generated names.
 * Before update and delete, the file-name columns of the rows about to change are collected into a
 * per-thread set that callers read through getNeedDeleteFiles.
 */
package com.galdetia.slrad.data;

import com.google.gson.Gson;
import com.galdetia.slrad.Params;
import com.galdetia.slrad.RespMsg;
import com.galdetia.slrad.config.Configurator;
import com.galdetia.slrad.web.WebContext;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 描述 : 数据访问模块<br>
 * 实现功能列表<br>
 * 1.执行insert<br>
 * 2.执行update<br>
 * 3.执行delete<br>
 * 4.执行自定义sql语句，变量由params/args填充
 */
public class DataAccess {
	static private Log logger = LogFactory.getLog(DataAccess.class);
	/**
	 * When non-null, checkRules runs it before every write; addRule creates it on first use.
	 */
	private RuleChecker ruleChecker;
	/**
	 * Used for every statement and for the charset-conversion checks; this class never closes it.
	 */
	private Connection conn;
    /**
     * Column metadata loaded once in the constructor; it supplies the column lists and the
     * primary-key list used to build SQL.
     */
    private TableStruct tableStruct;
    private String schema;
    private String table;
	/**
	 * Either "schema.table" or just the table name, built by initFullTableName and concatenated
	 * directly into every generated SQL string.
	 */
	private String fullTableName;
    /**
     * Taken from WebContext at construction; a field may carry several values, and value i belongs
     * to record i in the multi-record loops.
     */
    private Params params;
    /**
     * When non-null and non-empty, positional values replace params as the value source and each
     * write method executes once.
     */
    private Object[] args;
    /**
     * Running sum of affected rows; it is never reset, so several write calls on one instance add
     * their counts together.
     */
    private int rows = 0;
    /**
     * Set by checkRules at the start of each write and set to true again after a statement has
     * been executed; respMsg reads it.
     */
    private boolean state;
	private RespMsg respMsg;
	/**
	 * Directory for saved uploads and the base directory used to resolve file names found by the
	 * delete scans.
	 */
	private File fileSavePath;
	/**
	 * Comma-separated column list selected by the delete scans; while null, no scan runs.
	 */
	private String fileFields;
	private String fields;
	/**
	 * -1 means the record count is derived from params by getNumberOfRecords; any other value
	 * forces that many executions.
	 */
	private int multitermSize = -1;
	/**
	 * One set per thread, shared by every instance on that thread; scans add to it and nothing in
	 * this class clears it.
	 */
	private static ThreadLocal<Set<File>> needDeleteFiles = new ThreadLocal<Set<File>>();
	private ArrayList<Long> generatedKeys = null;
    /**
     * Kept sorted, because scanNeedCharsetCvtFields looks names up in it with binarySearch.
     */
    private String[] charsetCvtFields;
	
	/**
	 * Loads the table metadata with a null schema and takes the request Params from WebContext;
	 * table must be assigned before initFullTableName runs.
	 */
	public DataAccess(Connection conn, String table){
		if(conn == null) throw new IllegalArgumentException("Connection can't be null");
		this.conn = conn;
		this.table = table;
		initFullTableName();
        tableStruct = Configurator.getDbUtil().getTableStruct(conn, null, table);
    	params = WebContext.getParams();
	}

	/**
	 * schema is assigned before initFullTableName, so the built name carries the "schema." prefix.
	 */
	public DataAccess(Connection conn, String schema, String table){
		if(conn == null) throw new IllegalArgumentException("Connection can't be null");
		this.schema = schema;
		this.conn = conn;
		this.table = table;
		initFullTableName();
        tableStruct = Configurator.getDbUtil().getTableStruct(conn, schema, table);
    	params = WebContext.getParams();
	}
	
    public String[] getCharsetCvtFields() {
        return charsetCvtFields;
    }

    /**
     * Splits the list and sorts it for the binarySearch in scanNeedCharsetCvtFields, e.g.
     * "NAME,ADDR" becomes [ADDR, NAME]; a null argument throws NullPointerException at split.
     */
    public void setCharsetCvtFields(String charsetCvtFieldList) {
        this.charsetCvtFields = charsetCvtFieldList.split(",");
        if(this.charsetCvtFields.length > 1){
            Arrays.sort(this.charsetCvtFields);
        }
    }

	/**
	 * Passes null fileFields, so uploads are saved but no delete scan takes place.
	 */
	public void setFileSavePath(File path) {
	    setFileSavePath(path, null);
	}

	/**
	 * fileFields 为空时不扫描待删除的文件
	 */
	public void setFileSavePath(File path, String fileFields) {
		// Creates the directory when it is missing; a path that exists as a plain file fails the
		// isDirectory check below.
		if(!path.exists())path.mkdirs();
		if(!path.isDirectory()) throw new IllegalArgumentException("Path ["+ path.getAbsolutePath() +"] is not Directory"); 
		this.fileSavePath = path;
		this.fileFields = fileFields;
	}
	
	/**
	 * Returns this thread's collected files, or null if no scan has run on the thread yet.
	 */
	public static Set<File> getNeedDeleteFiles() {
		return needDeleteFiles.get();
	}

	/**
	 * 设置规则检验对象
	 */
	public void setRuleChecker(RuleChecker ruleChecker) {
		this.ruleChecker = ruleChecker;
	}

	/**
	 * 默认在构造时生成的数据库连接上进行规则检验
	 * 
	 * @param sqlExpression
	 *            查询SQL语句
	 * @param exist
	 *            期望查询结果应存在/不存在于数据库
	 * @param message
	 *            返回的消息
	 */
	public void addRule(String sqlExpression, boolean exist, String message) {
		// A checker created here defaults to the connection given to the constructor.
		if (ruleChecker == null) {
			ruleChecker = new RuleChecker(conn);
		}
		ruleChecker.addRule(sqlExpression, exist, message);
	}

	/**
	 * 设置数据库连接并加入到检验规则集合中
	 * 
	 * @param conn
	 *            要执行的查询的数据库链接
	 * @param sqlExpression
	 *            查询SQL语句
	 * @param exist
	 *            期望查询结果应存在/不存在于数据库
	 * @param message
	 *            返回的消息
	 */
	public void addRule(Connection conn, String sqlExpression, boolean exist,
			String message) {
		// The checker's default connection is still this.conn; only this rule runs on the
		// connection passed in.
		if (ruleChecker == null) {
			ruleChecker = new RuleChecker(this.conn);
		}
		ruleChecker.addRule(conn, sqlExpression, exist, message);
	}

	/**
	 * A message already set, such as the one from a failed rule check, is kept as is; otherwise a
	 * default message is chosen from state, and rows is attached only on success. The result is
	 * also stored in WebContext.
	 */
	public RespMsg respMsg() {
		if (respMsg == null) {
			respMsg = new RespMsg();
		}
		if (respMsg.getMessage() == null) {
			if (getExcuteState()) {
				respMsg.setMessage("操作成功！");
				respMsg.addProperty("rows", rows);
			} else {
				respMsg.setErrorMessage("操作失败！");
			}
		}
		WebContext.setRespMsg(respMsg);

		return respMsg;
	}

	public boolean getExcuteState() {
		return state;
	}

	/**
	 * 设置请求参数
	 * 
	 * @param params
	 *            Params对象
	 */
	public void setParams(Params params) {
		this.params = params;
	}

    /**
     * Converts only String values, and only when the database needs charset conversion; null and
     * non-string values are bound unchanged.
     */
    private void pstSetObject(PreparedStatement pst, int index, Object obj) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("pst.setObject(").append(index).append(", ").append(obj).append(")").toString());
        }
        if (!Configurator.getDbUtil().isNeedCharsetConvertSupport(this.conn) || obj == null || !(obj instanceof String)) {
            pst.setObject(index, obj);
        }else {
            pst.setObject(index, Configurator.getDbUtil().toDbChar(this.conn, obj));
        }
    }
	
	/**
	 * Returns one flag per name, parallel to matchFields; all flags stay false unless the database
	 * needs conversion. An explicit charsetCvtFields list takes precedence over the string type
	 * recorded in the column metadata.
	 */
	private boolean[] scanNeedCharsetCvtFields(String[] matchFields) {
            boolean[] needCharsetCvtField = new boolean[matchFields.length];
            if (Configurator.getDbUtil().isNeedCharsetConvertSupport(this.conn)) {
                for (int i = 0; i < matchFields.length; i++) {
                    String fld = matchFields[i];
                    if (this.charsetCvtFields != null) {
                        needCharsetCvtField[i] = Arrays.binarySearch(this.charsetCvtFields, fld) > -1;
                    } else {
                        needCharsetCvtField[i] = this.tableStruct.getField(fld).isString();
                    }
                }
                return needCharsetCvtField;
            }
            return needCharsetCvtField;
    }
	
	/**
	 * Chooses the column list in this order: explicit fields, then the columns matched by params,
	 * then every column when args are given. Each params record runs as its own INSERT on one
	 * reused statement.
	 */
	public int append(){
		if(logger.isDebugEnabled()){
			logger.debug("params:" + new Gson().toJson(params));
			logger.debug("args:" + new Gson().toJson(args));
		}
		
		// A failed rule check returns 0 without touching the database.
		if(!checkRules()) return 0;
		
		try {
			// Each comma-separated name in fieldList is later replaced by "?", so "A,B,C" yields
			// VALUES(?,?,?).
			String sqlTemplate = new StringBuilder("INSERT INTO ").append(fullTableName).append(" (%s)VALUES(%s)").toString();
            String fieldList = null;
            if (fields != null) {
                fieldList = fields;
            } else if (args == null || args.length <= 0) {
                fieldList = tableStruct.getMatchFieldList(params, false);
            } else {
                // With args, the column list is the whole table, so there must be at least as many
                // args as columns.
                if (args.length < tableStruct.getFields().size()) { throw new IllegalArgumentException("Number of arguments don't match table fields."); }
                fieldList = tableStruct.getFieldList(false);
            }
			
			if(fieldList == null || fieldList.isEmpty()) throw new IllegalArgumentException("Can't find any fields from args and params.");
			
			//重新组织sql语句
			String sql = String.format(sqlTemplate, fieldList, fieldList.replaceAll("[^,]+", "?"));
			
			if(logger.isDebugEnabled()) logger.debug("Generated insert sql:"+sql);
			
			PreparedStatement pst = null;
            try {
    			pst = conn.prepareStatement(sql);
    			
    			if(args == null || args.length <= 0) {
                    String[] matchFields = fieldList.split(",");
                    boolean[] needCharsetCvtField = scanNeedCharsetCvtFields(matchFields);
                    // Example: NAME=[a,b], AGE=[1,2], CITY=[x] give counts [1,2,2]; 2 occurs
                    // twice, which is more than 3/2, so two INSERTs run.
                    int numOfRecords = multitermSize != -1 ? multitermSize : getNumberOfRecords(matchFields);
                    for (int i = 0; i < numOfRecords; i++) {
                        int index = 0;
                        for (String field : matchFields) {
            				Object[] values = params.getValues(field);
            				// A field with fewer values than records falls back to its first
            				// value, so in the example above CITY binds x for both records; an
            				// absent field binds null.
            				Object value = values != null && values.length > 0 ? values[0] : null;
            				if (values != null && values.length > i) {
            					value = values[i];
            				}
            				// The uploaded file is written to disk and its generated name is
            				// stored in the column; an empty upload stores null.
            				if (value instanceof FileItem) {
            					value = saveUploadFile((FileItem) value);
            				}
                            if (logger.isDebugEnabled()) {
            					logger.debug(new StringBuilder("pst.setObject(").append(index + 1).append(", ").append(value).append(")").toString());
            				}
                            // The flag is looked up by column position, which works because
                            // matchFields and the flags array share order.
                            if(needCharsetCvtField[index]){
                                value = Configurator.getDbUtil().toDbChar(conn, value);
                            }
            				// Incremented before binding because JDBC parameter indexes start at
            				// 1.
            				index++;
            				pst.setObject(index, value);
                        }
                        // The same prepared statement is reused for each record.
                        rows += pst.executeUpdate();
                        if(logger.isDebugEnabled()) logger.debug("pst.executeUpdate()");
                    }					
    			}else{
                    // Args are bound in order against the full column list and executed once.
                    int index = 0;
                    for (Object obj : args) {
                        index++;
                        pstSetObject(pst, index, obj);
                    }
                    rows += pst.executeUpdate();
    			}
    			
                if(logger.isDebugEnabled()) logger.debug(rows + " row(s) affected");
                
                state = true;
            } finally {
                if(pst != null) pst.close();
            }
		} catch (Exception ex) {
			logger.error(ex, ex);
			// Any failure, including the IllegalArgumentExceptions above, is logged and rethrown
			// unchecked; the finally block has already closed the statement.
			throw new RuntimeException(ex);
		}

		return rows;
	}

	@Deprecated
	public ArrayList<Long> getGeneratedKeys(){
		return generatedKeys;
	}
	
	/**
	 * 基于主键更新：由主键字段组成 "pk = ${pk}" 条件，交给 updateByCondition 处理
	 */
	public int update(){
		
		// Example: primary keys "ID,SEQ" give "AND ID = ${ID} AND SEQ = ${SEQ} ", and the leading
		// "AND " is removed, leaving ${} variables for updateByCondition to resolve.
		StringBuffer pkWhere = new StringBuffer();
		String pkFieldList = tableStruct.getPKFieldList();
		if(pkFieldList != null && pkFieldList.isEmpty() == false){
			String[] pkFields = pkFieldList.split(",");
			for(String pk : pkFields){
				pkWhere.append("AND ");
				pkWhere.append(pk);
				pkWhere.append(" = ${");
				pkWhere.append(pk);
				pkWhere.append("} ");
			}
			if(pkWhere.length() != 0) pkWhere.delete(0, "AND ".length());
		}
		else{
			// A table without a primary key cannot be updated by key.
			throw new IllegalArgumentException("Update require table has primary key.");
		}
		
		return updateByCondition(pkWhere.toString());
	}
	
	/**
	 * 按条件更新，条件中的变量由 params/args 填充
	 */
	public int updateByCondition(String where) {
		
		// Strips a leading "where " in any case, because the template already supplies WHERE.
		if (where.trim().toLowerCase().startsWith("where ")){
			where = where.trim().substring("where ".length());
		}
		
		if(logger.isDebugEnabled()){
			logger.debug("params:" + new Gson().toJson(params));
			logger.debug("args:" + new Gson().toJson(args));
			logger.debug("where:" + where);
		}
		
		if(!checkRules()) return 0;
		
		try {
			String sqlTemplate = new StringBuilder("UPDATE ").append(fullTableName).append(" SET %s WHERE %s").toString();
			
			String fieldList = null;
			if(fields != null){
				fieldList = fields;
			}else if(args == null || args.length <= 0){
				// Same column matching as append, but with true as the second argument instead of
				// false.
				fieldList = tableStruct.getMatchFieldList(params, true);
			}else{
				if(args.length < tableStruct.getFields().size()) throw new IllegalArgumentException("Number of arguments don't match table fields.");
				fieldList = tableStruct.getFieldList(true);
			}
			
            if (fieldList == null || fieldList.isEmpty()) { throw new IllegalArgumentException("Can't match any fields from args and params."); }

            // This local array shadows the fields member for the rest of the method.
            String[] fields = fieldList.split(",");
			
			// "A,B" becomes "A=?,B=?", so the SET placeholders come first and the WHERE
			// placeholders follow them.
			String set = new StringBuilder(fieldList.replaceAll(",", "=?,")).append("=?").toString();
			
			// The resolver turns the ${} variables in the condition into placeholders and lists
			// the variable names in order, and these names drive the WHERE binding below.
			SQLResolver whereReso = new SQLResolver(where, params, args);
			where = whereReso.getPreparedSQL();
			String[] whereFields = whereReso.getVariables().toArray(new String[0]);
			
			//重新组织sql语句
			String sql = String.format(sqlTemplate, set, where);
			
			if(logger.isDebugEnabled()) logger.debug("Generate update sql :" + sql);			
			
            PreparedStatement pst = null;
            try {
    			pst = conn.prepareStatement(sql);
    			
    			if(args == null || args.length <= 0) {
                    boolean[] needCharsetCvtField = scanNeedCharsetCvtFields(fields);
                    boolean[] needCharsetCvtPkField = scanNeedCharsetCvtFields(whereFields);
                    
                    // The record count comes from the SET columns only; the WHERE values are
                    // indexed by the same record number.
                    int numOfRecords = multitermSize != -1 ? multitermSize : getNumberOfRecords(fields);
                    // The scan runs before any UPDATE, so it collects the file names stored before
                    // they are overwritten.
                    scanNeedDeleteFiles(where, whereFields, numOfRecords);
                    for (int i = 0; i < numOfRecords; i++) {
                        int index = 0;
                        for (String field : fields) {
            				Object[] values = params.getValues(field);
            				// Unlike append, a missing value for record i binds null instead of
            				// reusing the first value.
            				Object value = values != null && values.length > i ? values[i] : null;
            				if (value instanceof FileItem) {
            					value = saveUploadFile((FileItem) value);
            				}
                            if (logger.isDebugEnabled()) {
            					logger.debug(new StringBuilder("pst.setObject(").append(index + 1).append(", ").append(value).append(")").toString());
            				}
                            if(needCharsetCvtField[index]){
                                value = Configurator.getDbUtil().toDbChar(conn, value);
                            }
            				index++;
            				pst.setObject(index, value);
                        }
                        
                        // Binding continues from the index reached after the SET columns, so WHERE
                        // values fill the later placeholders.
                        int pkIndex = 0;
                        for (String whereField : whereFields) {
            				Object[] values = params.getValues(whereField);
            				//where条件的值按记录序号逐条对应
            				Object value = values != null && values.length > i ? values[i] : null;
                            if (logger.isDebugEnabled()) {
            					logger.debug(new StringBuilder("pst.setObject(").append(index + 1).append(", ").append(value).append(")").toString());
            				}
                            if(needCharsetCvtPkField[pkIndex++]){
                                value = Configurator.getDbUtil().toDbChar(conn, value);
                            }
            				index++;
            				pst.setObject(index, value);
                        }
                        rows += pst.executeUpdate();
                        if(logger.isDebugEnabled()) logger.debug("pst.executeUpdate()");
                    }					
    			}else{
    				// Args after the SET columns are the WHERE values; e.g. 3 SET columns and 5
    				// args scan with args[3] and args[4].
    				scanNeedDeleteFiles(where, Arrays.copyOfRange(args, fields.length, args.length));
                    int index = 0;
                    // Every arg is bound in order, SET values first, then WHERE values.
                    for (Object obj : args) {
                        index++;
                        pstSetObject(pst, index, obj);
                    }
                    rows += pst.executeUpdate();
    			}
    			
                if(logger.isDebugEnabled()) logger.debug(rows + " row(s) affected");
                
                state = true;
            } finally {
                if(pst != null) pst.close();
            }
		} catch (Exception ex) {
			logger.error(ex, ex);
			throw new RuntimeException(ex);
		}

		return rows;
	}
	
	/**
	 * Reads the condition text from params; when it is missing, a warning is logged and 0 is
	 * returned without running rules or SQL.
	 */
	public int deleteByCondition() {
		String where = params.getString(Configurator.KEY_FILTER_WHERE);
		
		if (where == null) {
            if(logger.isWarnEnabled()) logger.warn("Can't find where condition 'sl.filter_where' from Params");
			return 0;
		}
		
		// 请求传入的条件不直接拼入SQL：字面量改为 ${n} 变量，以其取值作为本次删除的 args
		SQLResolver filter = SQLResolver.filter(where);
		// The caller's args are saved and restored in finally, so the instance's args are
		// unchanged after this call even if it throws.
		Object[] callerArgs = args;
		// The literal values extracted by the filter become the args of this one delete.
		args = filter.getPreparedValues().toArray();
		try {
			return deleteByCondition(filter.getSqlExpression());
		} finally {
			args = callerArgs;
		}
	}
	
	/**
	 * 按条件删除，条件中的变量由 params/args 填充
	 */
	public int deleteByCondition(String where){
		// Strips a leading "where " in any case before appending it after WHERE.
		if (where.trim().toLowerCase().startsWith("where ")){
			where = where.trim().substring("where ".length());
		}
		
		if(logger.isDebugEnabled()){
			logger.debug("params:" + new Gson().toJson(params));
			logger.debug("where:" + where);
		}
		
		if(!checkRules()) return 0;
		
		try {
            SQLResolver whereReso = new SQLResolver(where, params, args);
            where = whereReso.getPreparedSQL();
            String[] whereFields = whereReso.getVariables().toArray(new String[0]);
            //有args时变量值取自SQLResolver，执行一次
            boolean byArgs = args != null && args.length > 0;
            //如果multiTermSize进行了设置，按照设置处理，否则按where变量的值个数迭代，没有变量时执行一次
            int numOfRecords = 0;
            // Example: with "ID = ${ID}" and ID=[1,2,3] in params, three DELETEs run; with args,
            // or with no variables, one runs unless multitermSize overrides it.
            if(multitermSize != -1){
                numOfRecords = multitermSize;
            }else if(whereFields.length > 0 && !byArgs){
                numOfRecords = getNumberOfRecords(whereFields);
            }else{
                numOfRecords = 1;
            }
            // The scan uses the same bindings as the delete, so it finds the files of exactly the
            // rows to be deleted.
            if(byArgs) scanNeedDeleteFiles(where, whereReso.getPreparedValues().toArray());
            else scanNeedDeleteFiles(where, whereFields, numOfRecords);
            // The whole resolved condition text is converted once, since values inlined in it
            // would not pass through pstSetObject.
            if(Configurator.getDbUtil().isNeedCharsetConvertSupport(this.conn)){
                where = Configurator.getDbUtil().toDbChar(this.conn, where);
            }
            
    		String sql = new StringBuilder("DELETE FROM ").append(fullTableName).append(" WHERE ").append(where).toString();
			
			if(logger.isDebugEnabled()) logger.debug("Generated delete SQL:" + sql);
			
			PreparedStatement pst = null;
            try {
    			pst = conn.prepareStatement(sql);
    			for (int i = 0; i < numOfRecords; i++) {
                    int index = 0;
                    for (String field : whereFields) {
        				Object[] values = params.getValues(field);
        				// With args, values come from the resolver by placeholder position,
        				// ignoring the record number; otherwise value i of each variable is used.
        				Object value = byArgs ? whereReso.getPreparedValues().get(index) : values != null && values.length > i ? values[i] : null;
        				index++;
        				pstSetObject(pst, index, value);
                    }
                    rows += pst.executeUpdate();
                    if(logger.isDebugEnabled()) logger.debug("pst.executeUpdate()");
				}
            state = true;
            } finally {
                if(pst != null) pst.close();
            }
		} catch (Exception ex) {
			logger.error(ex, ex);
			throw new RuntimeException(ex);
		}

		return rows;
	}

	/**
	 * 按主键删除，主键值取自 args，没有 args 时取自 params
	 */
	public int delete() {
		
		if(logger.isDebugEnabled()){
			logger.debug("params:" + new Gson().toJson(params));
			logger.debug("args:" + new Gson().toJson(args));
		}
		
		if(!checkRules()) return 0;
		
		try {
			String sqlTemplate = new StringBuilder("DELETE FROM ").append(fullTableName).append(" WHERE %s").toString();
			
			String pkFieldList = tableStruct.getPKFieldList();
			// A table without a primary key is rejected.
			if(pkFieldList == null || pkFieldList.isEmpty()) throw new IllegalArgumentException("Delete require table has primary key.");
			
			//组织 最终格式： CITY=?  AND DED=?
			String where = new StringBuilder(pkFieldList.replaceAll(",", "=?  AND ")).append("=?").toString();
			
			//重新组织sql语句
			String sql = String.format(sqlTemplate, where);
			
			if(logger.isDebugEnabled()) logger.debug("Generated delete sql:" + sql);			
			
			String[] pkFields = pkFieldList.split(",");
			// Every key must have at least one params value before anything runs; with args, their
			// count must equal the number of key columns exactly.
			if(args == null || args.length <= 0) {
                //检测 key集合
                for (String pk : pkFields) {
                    Object[] values = params.getValues(pk);
                    if(values == null || values.length < 1) throw new IllegalArgumentException("Delete need primary key params '"+pk+"'");
                }
			}else if(args.length != pkFields.length) {
			    throw new IllegalArgumentException("Number of arguments don't match primary key fields");
			}
			PreparedStatement pst = null;
            try {
                pst = conn.prepareStatement(sql);
                
                if(args == null || args.length <= 0) {
                    boolean[] needCharsetCvtPkField = scanNeedCharsetCvtFields(pkFields);
                    
                    //scan need delete files
                    int numOfRecords = multitermSize != -1 ? multitermSize : getNumberOfRecords(pkFields);
                    // Scans with the same key placeholders and per-record values as the delete
                    // itself, before any row is removed.
                    scanNeedDeleteFiles(where, pkFields, numOfRecords);
                    
                    for (int i = 0; i < numOfRecords; i++) {
                        int index = 0;
                        for (String pkField : pkFields) {
            				Object[] values = params.getValues(pkField);
            				// values is non-null here because the check above rejects a missing
            				// key; a key with fewer values than records binds null.
            				Object value = values.length > i ? values[i] : null;
                            if (logger.isDebugEnabled()) {
            					logger.debug(new StringBuilder("pst.setObject(").append(index + 1).append(", ").append(value).append(")").toString());
            				}
                            if(needCharsetCvtPkField[index]){
                                value = Configurator.getDbUtil().toDbChar(conn, value);
                            }
            				index++;
            				pst.setObject(index, value);
                        }
                        rows += pst.executeUpdate();
                        if(logger.isDebugEnabled()) logger.debug("pst.executeUpdate()");
                    }
                }else{
                    // With args, the key values are bound once for both the scan and the delete.
                    scanNeedDeleteFiles(where, args);
                    int index = 0;
                    for (Object key : args) {
                        index++;
                        pstSetObject(pst, index, key);
                    }
                    rows += pst.executeUpdate();
                }
                
                if(logger.isDebugEnabled()) logger.debug(rows + " row(s) affected");
                
                state = true;
            } finally {
                if(pst != null) pst.close();
            }
		} catch (Exception ex) {
			logger.error(ex, ex);
			throw new RuntimeException(ex);
		}

		return rows;
	}
	

	/**
	 * 执行自定义sql，sql中的变量由 params/args 填充
	 * 
	 * @param sqlExpression  sql语句
	 * @return 影响行数
	 */
	public int excuteUpdate(String sqlExpression){
		if(logger.isDebugEnabled()){
			logger.debug("update sql :" + sqlExpression);
			logger.debug("params:" + new Gson().toJson(this.params));
			logger.debug("args:" + new Gson().toJson(this.args));
		}
		
		if (!checkRules()) {
			return 0;
		}
		
		try {
            SQLResolver sqlReso = new SQLResolver(sqlExpression, params, args);
            String sql = sqlReso.getPreparedSQL();

            PreparedStatement pst = null;
            try {
                pst = conn.prepareStatement(sql);
                int index = 0;
                for (Object obj : sqlReso.getPreparedValues()) {
                    index++;
                    pstSetObject(pst, index, obj);
                }
                rows += pst.executeUpdate();

                if (logger.isDebugEnabled()) logger.debug(rows + " row(s) affected");

                state = true;
            } finally {
                if (pst != null) pst.close();
            }
		} catch (Exception ex) {
			logger.error(ex, ex);
			throw new RuntimeException(ex);
		}

		return rows;
	}
	
	public Object[] getArgs() {
		return args;
	}

	/**
	 * Any non-empty array switches the write methods to positional mode; calling it with no
	 * arguments gives an empty array and returns them to params mode.
	 */
	public void setArgs(Object... args) {
		this.args = args;
	}
	
	/**
	 * Saves under a random UUID plus the last dot-separated part of the lowercased name, e.g.
	 * "Photo.JPG" becomes "<uuid>.jpg" and "readme" becomes "<uuid>.readme". A zero-size or
	 * blank-named upload is not written and yields null.
	 */
	private String saveUploadFile(FileItem fileItem) throws Exception { 
		String filename = UUID.randomUUID().toString();
		if(fileSavePath == null) throw new IllegalArgumentException("FileSavePath is null,please set its value first.");
		String srcName = fileItem.getName().toLowerCase();
		long fileSize = fileItem.getSize();
		if(fileSize != 0 && srcName != null && srcName.trim().isEmpty() == false ){
			String[] tmpArray = srcName.split("\\.");
			if(tmpArray.length > 0) filename += "." + tmpArray[tmpArray.length - 1].toLowerCase();
			File file = new File(fileSavePath, filename);
			// The temporary upload data is removed once the file has been written.
			fileItem.write(file); 
			fileItem.delete();
			if(logger.isDebugEnabled()) logger.debug(new StringBuilder("Save upload file [").append(fileSize).append(" Bytes] ").append(srcName).append(" to ").append(file.getAbsolutePath()).toString());
		}else{
			if(logger.isDebugEnabled()) logger.debug("There's no upload file :"+ fileItem.getFieldName());
			return null;
		}
		return filename;
	}

	/**
	 * Selects fileFields from the rows matched by where, with keys bound once; each non-empty
	 * value, resolved against fileSavePath, is added to this thread's set.
	 */
	private void scanNeedDeleteFiles(String where, Object[] keys) throws SQLException {
		// Does nothing unless both the scanned columns and the save directory are set.
		if(fileFields == null || fileSavePath == null) return;
		if(keys == null) keys = new Object[0];
		Set<File> deleteFiles = needDeleteFiles.get();
		if(deleteFiles == null){
			deleteFiles = new HashSet<File>();
			needDeleteFiles.set(deleteFiles);
		}
		
		String sql = new StringBuilder("SELECT ").append(fileFields).append(" FROM ").append(fullTableName).append(" WHERE ").append(where).toString();
		if(logger.isDebugEnabled()) logger.debug("SQL for scanning files:" + sql);
		PreparedStatement pst = null;
        try {
            pst = conn.prepareStatement(sql);
            int index = 0;
            for (Object key : keys) {
                index++;
                pstSetObject(pst, index, key);
            }

            ResultSet rs = pst.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            int colsCount = rsmd.getColumnCount();

            while (rs.next()) {
                for (int i = 1; i <= colsCount; i++) {
                    String fname = rs.getString(i);
                    if (fname == null || fname.isEmpty()) continue;
                    // Values are converted back from the database charset so they match the names
                    // written by saveUploadFile.
                    if(Configurator.getDbUtil().isNeedCharsetConvertSupport(this.conn)){
                        fname = Configurator.getDbUtil().fromDbChar(this.conn, fname);
                    }
                    File file = new File(fileSavePath, fname);
                    deleteFiles.add(file);
                    if (logger.isDebugEnabled()) logger.debug("Add file to queue:" + file.getAbsolutePath());
                }
            }

            rs.close();
        } finally {
            if(pst != null) pst.close();
        }
        
	}
	
	/**
	 * Same as the args variant, but runs the SELECT once per record, binding value k of each key
	 * field and null when a field has fewer values.
	 */
	private void scanNeedDeleteFiles(String where, String[] keyFields, int recordsNumber) throws SQLException {
		if(fileFields == null || fileSavePath == null) return;
		if(keyFields == null) keyFields = new String[0];
		Set<File> deleteFiles = needDeleteFiles.get();
		if(deleteFiles == null){
			deleteFiles = new HashSet<File>();
			needDeleteFiles.set(deleteFiles);
		}
		
		String sql = new StringBuilder("SELECT ").append(fileFields).append(" FROM ").append(fullTableName).append(" WHERE ").append(where).toString();
		if(logger.isDebugEnabled()) logger.debug("SQL for scanning files:" + sql);
		PreparedStatement pst = null;
        try {
            pst = conn.prepareStatement(sql);
            for (int k = 0; k < recordsNumber; k++) {
                int index = 0;
                for (String field : keyFields) {
                    Object[] values = params.getValues(field);
                    Object value = values != null && values.length > k ? values[k] : null;
                    index++;
                    pstSetObject(pst, index, value);
                }
                ResultSet rs = pst.executeQuery();
                ResultSetMetaData rsmd = rs.getMetaData();
                int colsCount = rsmd.getColumnCount();

                while (rs.next()) {
                    for (int i = 1; i <= colsCount; i++) {
                        String filename = rs.getString(i);
                        if (filename == null || filename.isEmpty()) continue;
                        if(Configurator.getDbUtil().isNeedCharsetConvertSupport(this.conn)){
                            filename = Configurator.getDbUtil().fromDbChar(this.conn, filename);
                        }
                        File file = new File(fileSavePath, filename);
                        deleteFiles.add(file);
                        if (logger.isDebugEnabled()) logger.debug("Add file to queue :" + file.getAbsolutePath());
                    }
                }

                rs.close();
            }
        } finally {
            if(pst != null) pst.close();
        }
    }
	
	/**
	 * 设置批量处理的记录数，未设置(-1)时根据params中各字段值的个数推算
	 * @param multitermSize  记录数
	 */
	public void setMultitermSize(int multitermSize){
		this.multitermSize = multitermSize;
	}
	
	/**
	 * Generate the fields list which will be used to construct sql string.Divides with ",".
	 * 
	 * @param fields
	 */
	public void setFields(String fields) {
		this.fields = fields;
	}

	// 取各字段值个数中出现最多的一个作为记录数
	private int getNumberOfRecords(String[] fields) {
		int[] counts = new int[fields.length];
		int index = 0;
		for (String field : fields) {
			Object[] values = this.params.getValues(field);
			if (values != null) {
				// Absent fields do not advance index, so their slots stay 0 and still take part in
				// the vote.
				counts[index++] = values.length;
			}
		}

		Arrays.sort(counts);
		int lastValue = 0;
		int maxTimes = 0;
		for (int value : counts) {
			int times = 0;
			for (int i = 0; i < counts.length; i++) {
				if (value == counts[i]) {
					times++;
					if (times > counts.length / 2)
						return value;
				}
			}

			if (times > maxTimes) {
				maxTimes = times;
				lastValue = value;
			}
		}

		return lastValue;
	}
	
	/**
	 * Resets state to true; with a checker, the checker's response becomes respMsg, so respMsg()
	 * returns its message, and a SQLException counts as a failed check.
	 */
	private boolean checkRules(){
		state = true;
		if(ruleChecker != null)
		{
			if(logger.isDebugEnabled()) logger.debug("Data Rule Check ...");
			ruleChecker.setParams(params);
			try {
				respMsg = ruleChecker.check();
			} catch (SQLException e) {
				respMsg = new RespMsg(false, "数据规则验证异常");
			}
			state = respMsg.isSuccess();
			if(logger.isDebugEnabled()) logger.debug("Check Result :" + state);
		}
		return state;
	}
	
    public RuleChecker getRuleChecker() {
        return ruleChecker;
    }

    /**
     * Requires a rule checker, set directly or created by addRule; with none, calling it throws
     * NullPointerException.
     */
    public boolean getRuleCheckState(){
		return ruleChecker.isSuccess();
	}

	/**
	 * Example: schema "HR" and table "EMP" give "HR.EMP"; a null schema gives just "EMP".
	 */
	private void initFullTableName() {
		this.fullTableName = new StringBuilder(schema == null ? "" : (schema + ".")).append(table).toString();
	}


}
