/*
 * Reads a table's column and primary-key metadata from the JDBC DatabaseMetaData when it is
 * constructed. It keeps the columns in sorted sets and in a case-insensitive name map. The
 * builders produce comma-separated column lists for SQL: all columns, key columns, non-key
 * columns, or only those with a matching request parameter. DbUtil caches instances and uses
 * lastAccessTime to pick the entry to evict.
 */
package com.galdetia.slrad.data;

import com.google.gson.Gson;
import com.galdetia.slrad.Params;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @describe 表结构类
 */

public class TableStruct {
	private Log logger = LogFactory.getLog(TableStruct.class);
	private Connection conn;
	private String catalog;
	private String schema;
	private String table;
	private DatabaseMetaData dbmd;
	/**
	 * Set at construction; DbUtil stamps it again on every cache lookup.
	 */
	public long lastAccessTime=System.currentTimeMillis();
	
	// 字段结构描述
	private TreeSet<TableField> fields = new TreeSet<TableField>();
	// 主键描述
	private TreeSet<TableField> primaryKeys = new TreeSet<TableField>();
	// 字段名称与TableField的映射
	private IgnoreCaseHashMap<String,TableField> fieldMaps= new IgnoreCaseHashMap<String,TableField>();

	/**
	 * Metadata is scanned before the constructor returns, and a SQLException from scanning
	 * propagates.
	 */
	public TableStruct(Connection conn, String schema, String table)
			throws SQLException {
		this.conn = conn;
		this.table = table;
		this.schema = schema;
		scanStruct();
	}  
	
	/**
	 * 获取指定字段
	 */
	public TableField getField(String fieldName){
		return this.fieldMaps.get(fieldName);
	}
	/**
	 * @describe 获取表的所有字段
	 */
	public TreeSet<TableField> getFields() {
		return fields;
	}

	/**
	 * @describe 获取表的所有主鍵
	 */
	public TreeSet<TableField> getPrimaryKeys() { 
		return primaryKeys;
	}
	
	/**
	 * @describe 获取表的所有主键字段名称'a,b,c'完全符合sql规范
	 */
	public String getPKFieldList() {
		String split=",";
 		StringBuffer sb=new StringBuffer();
		for (TableField field : this.primaryKeys) {
			sb.append(split);
			sb.append(field.getName());
		}
		// Strips the leading separator; key columns id and seq give "id,seq", and a table without
		// keys gives an empty list.
		return sb.length()>0?sb.substring(split.length()):sb.toString();
	}
	
	/**
	 * @describe 获取表的所有字段名,exceptKey为true时除主鍵
	 */
	public String getFieldList(boolean exceptKey) {
		StringBuffer sb=new StringBuffer();
		for (TableField field : this.fields) {
			// TreeSet.contains compares with compareTo rather than equals.
			if(exceptKey && primaryKeys.contains(field)) continue;
			sb.append(",");
			sb.append(field.getName());	 
		}
		return sb.length()>0?sb.substring(1):sb.toString();
	}
	
	/**
	 * @describe 获取与params中参数相匹配的的所有字段名列表
	 */
	public String getMatchFieldList(Params params,boolean exceptKey) {
		StringBuffer sb=new StringBuffer();
		for (TableField field : this.fields) {
			if(exceptKey && primaryKeys.contains(field)) continue;
			// Only columns that have a parameter are listed; non-nullable columns without one are
			// skipped silently here.
			if(params.hasParameter(field.getName())){
				sb.append(",");
				sb.append(field.getName());
			}else{
				if(!field.isNullAble()){
					//在operate时候考虑没有值，报错还是有默认值
				}
			}		 
		}
		return sb.length()>0?sb.substring(1):sb.toString();
	}
	
 

	/**
	 * @describe 扫描表的结构描述
	 */
	private void scanStruct() throws SQLException {
		// The connection's catalog and this.schema narrow both metadata queries; a null schema
		// leaves the schema unfiltered.
		catalog = this.conn.getCatalog();
		
		dbmd = this.conn.getMetaData();
		ResultSet rs = null;
		ResultSet rsPK = null;
		try {
			// 分析字段
			if (logger.isDebugEnabled())
				logger.debug("Scanning table fields");
			// The table name is passed as a JDBC pattern, and the null column pattern asks for
			// every column.
			rs = dbmd.getColumns(catalog, this.schema, this.table, null);
 			
			if (logger.isDebugEnabled())
			{ 
				logger.debug("ResultSetMetaData");
				ResultSetMetaData rsmd = rs.getMetaData();  
				for(int i=1;i<=rsmd.getColumnCount();i++){
					logger.debug(i+". label="+rsmd.getColumnLabel(i));
				} 
			} 
			// | TABLE_CAT | TABLE_NAME | TABLE_SCHEM | COLUMN_NAME |
			// DATA_TYPE | TYPE_NAME | COLUMN_SIZE | BUFFER_LENGTH | DECIMAL_DIGITS
			// | NUM_PREC_RADIX
			// | NULLABLE | REMARKS | COLUMN_DEF | SQL_DATA_TYPE | SQL_DATETIME_SUB
			// | CHAR_OCTET_LENGTH |
			// ORDINAL_POSITION | IS_NULLABLE | SCOPE_CATLOG | SCOPE_SCHEMA |
			// SCOPE_TABLE | SOURCE_DATA_TYPE
			while (rs.next()) {
				TableField field = new TableField();
				field.setName(rs.getString("COLUMN_NAME"));
				field.setDataType(rs.getInt("DATA_TYPE"));
				field.setTypeName(rs.getString("TYPE_NAME"));
				field.setSize(rs.getInt("COLUMN_SIZE"));
				field.setRemarks(rs.getString("REMARKS"));
				field.setPosition(rs.getInt("ORDINAL_POSITION"));
				// Any IS_NULLABLE value other than "YES", in any case, counts as not nullable.
				field.setNullAble("YES".equalsIgnoreCase(rs
						.getString("IS_NULLABLE")));
				fields.add(field);
				fieldMaps.put(field.getName(), field);
                
				if (logger.isDebugEnabled())
					logger.debug(new Gson().toJson(field));
			}

			// 分析主键
			if (logger.isDebugEnabled())
				logger.debug("Scanning table primary key fields");
			// | TABLE_CAT | TABLE_NAME | TABLE_SCHEM | COLUMN_NAME |
			// KEY_SEQ | PK_NAME |
			rsPK = dbmd.getPrimaryKeys(catalog, this.schema, this.table);
			while (rsPK.next()) {
				String pkName = rsPK.getString("COLUMN_NAME");
				TableField field=null;
				for (TableField fld : this.fields) {
					// The key column is matched against the scanned columns by exact,
					// case-sensitive name.
					if (fld.getName().equals(pkName)) { 
						field=fld; 
						break;
					}
				} 
				field.setKey(true);
				// KEY_SEQ is the column's 1-based position within a composite key.
				field.setKeySequence(rsPK.getInt("KEY_SEQ"));
				primaryKeys.add(field);
				if (logger.isDebugEnabled())
					logger.debug(new Gson().toJson(field));
			}
		} finally {
			// Runs even when scanning fails, so both result sets are closed.
			if (rs != null)
				rs.close();
			if (rsPK != null)
				rsPK.close();
		} 
	}

	@Override
	public String toString() {
		return new Gson().toJson(fields);
	}
}
