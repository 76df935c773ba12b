/*
 * Runs SQL queries against a JDBC connection and turns the results into HTML rows, option tags,
 * JSON or a RespMsg for the web layer. SQLResolver turns a query expression plus request params
 * and positional arguments into placeholder SQL and an ordered value list, which are bound and
 * executed. list fills datas for many rows and applies paging: it counts all rows, clamps the page
 * number, then reads only that page. get reads just the first row into both datas and row. The
 * mode that list or get records in isListModel decides what respMsg, toJson and toRequest emit, so
 * the output methods must run after a query.
 */
package com.galdetia.slrad.data;

import com.google.gson.Gson;
import com.galdetia.slrad.Params;
import com.galdetia.slrad.RespMsg;
import com.galdetia.slrad.config.Configurator;
import com.galdetia.slrad.web.WebContext;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * HTTP数据查询结果集封装
 * */
public class Dataset {
	
	/**数据表格分页记录数常量，默认为25*/
	public static int defaultPageSize=25;
	
	/** Commons Logging实例*/
	private static Log logger = LogFactory.getLog(Dataset.class);
	
	/**数据库连接*/
	private Connection conn;
	
	/**数据表分页-页条数*/
	private int pageSize;
	
	/**数据表分页-当前页码*/
	private int pageNum;
	
	/**数据表分页-总页数*/
	private int totalPage;
	
	/**数据表分页-总记录数*/
	private int totalRows;
	
	/**框架配置对象*/
	private Configurator configurator;
	
	/**HTTP请求参数*/
	private Params params;
	
	/**SQL字符串参数值*/
	private Object[] args;
	
	/**查询结果列数*/
	private int colsNum;
	
	/**查询结果字段名*/
	private String[] fields;
	
	/**查询表格-行数据*/
	private ArrayList<Object[]> datas;
	
	/**查询单条记录-行数据*/
	private Map<String, Object> row = null;

	/**true:List模式;false:Get模式*/
	private boolean isListModel;

	/**HTML表格渲染-TR模板字符串*/
	private String trTemplete;

	/**HTML表格渲染-是否使用Checkbox*/
	private boolean useCheckbox = true;
	
	/**SQL语句自动添加HTTP参数sl.filter_where*/
	private boolean autoAppendWhere = true;

	/**是否启用分页机制*/
	private boolean enablePaging = true;
	
	/**需要进行上字符集转换的字段列表*/
	private String[] charsetCvtFields;
	
	/**每个查询结果字段是否需要进行字符集转换：false-否,true-是*/
	private boolean[] needCharsetCvtField;
	

	/**
	 * 构造方法1：数据封装对象
	 * */
	public Dataset() {
		// Request params and configurator both come from WebContext; later code checks each for
		// null before use.
		this.params = WebContext.getParams();
		this.configurator = WebContext.getConfigurator();
	}
	
	/**
	 * 构造方法2：数据封装对象
	 * @param conn		JDBC数据库连接
	 * */
	public Dataset(Connection conn) {
		// list, get and the row count all call prepareStatement on this connection, so a null one
		// is rejected here rather than failing later.
		if(conn==null) {
			throw new IllegalArgumentException("Connection can't be null");
		}
		this.conn=conn;
		this.params = WebContext.getParams();
		this.configurator = WebContext.getConfigurator();
	}
	
	/**
	 * 构造方法3：使用ResultSet封装对象
	 * @param rs		结果集
	 * */
	public Dataset(ResultSet rs) throws SQLException {
		// Copies every remaining row of the given ResultSet into datas in list mode; the ResultSet
		// is read to its end but not closed here. No charset flags are computed on this path.
		this.isListModel = true;
		if(logger.isDebugEnabled()) {
			logger.debug("Create Dataset's Instance with ResultSet.");
		}
		ResultSetMetaData rsmd = rs.getMetaData();
		int colsNum = rsmd.getColumnCount();
		this.fields = new String[colsNum];
		for(int i=1; i<=colsNum; i++) {
			this.fields[i-1]=rsmd.getColumnLabel(i);
		}
		if(logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("Columns Label :").append(Arrays.toString(this.fields)).toString());
		}
		this.datas = new ArrayList<Object[]>();
		if(logger.isDebugEnabled()) {
			logger.debug("Iterating ResultSet ...");
		}
		while(rs.next()) {
			Object[] rowData = new Object[colsNum];
			for(int i=1;i<=colsNum;i++) {
				rowData[i-1] = rs.getObject(i);
			}
			this.datas.add(rowData);
		}
		if(logger.isDebugEnabled()) {
			logger.debug(this.datas.size() + " row(s) affected");
		}
	}
	
	/**
	 * 获取需要转字符集的数据表字段列表
	 * */
	public String[] getCharsetCvtFields() {
		return charsetCvtFields;
	}

	/**
	 * 设置需要转字符集的数据表字段列表<br>
	 * 格式：逗号分隔多个字段
	 * <blockquote><pre>
	 * charsetCvtFieldList		是否需要转字符集的字段,逗号分隔
	 * </pre></blockquote> 
	 * */
	public void setCharsetCvtFields(String charsetCvtFieldList) {
		// Sorted because readRsMeta matches labels with Arrays.binarySearch, which needs sorted
		// input; one entry needs no sort. Example: "name,code" becomes ["code","name"]. Matching
		// is exact and case-sensitive against column labels.
		this.charsetCvtFields = charsetCvtFieldList.split(",");
		if(charsetCvtFields.length>1) {
			Arrays.sort(charsetCvtFields);
		}
	}
	
	/**
	 * 预处理PreparedStatement对象赋值
	 * @param pst			预处理语句
	 * @param index			语句位置
	 * @param obj			对应的Java对象
	 * */
	private void pstSetObject(PreparedStatement pst, int index, Object obj) throws SQLException {
		if(logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("pst.setObject(").append(index).append(", ").append(obj).append(")").toString());
		}
		// Only String values are converted to the database charset, and only when DbUtil reports
		// that the connection needs it; other values are bound unchanged.
		if(Configurator.getDbUtil().isNeedCharsetConvertSupport(conn) && obj!=null && obj instanceof String) {
			pst.setObject(index, Configurator.getDbUtil().toDbChar(conn, obj));
		} else {
			pst.setObject(index, obj);
		}
	}

	/**
	 * 读取结果集元数据
	 * @param rsmd		结果集元数据
	 * */
	private void readRsMeta(ResultSetMetaData rsmd) throws SQLException {
		if(logger.isDebugEnabled()) {
			logger.debug("Reading ResultSetMetaData ...");
		}
		// Refreshes colsNum, fields and needCharsetCvtField for each query. When conversion is
		// needed, the listed field names are converted if a list was set; otherwise every column
		// whose JDBC type DbUtil treats as a string is converted. When no conversion is needed,
		// every flag stays false.
		colsNum = rsmd.getColumnCount();
		this.fields = new String[colsNum];
		this.needCharsetCvtField = new boolean[colsNum];
		for(int i=1; i<=colsNum; i++) {
			this.fields[i-1] = rsmd.getColumnLabel(i);
			if(Configurator.getDbUtil().isNeedCharsetConvertSupport(conn)) {
				if(this.charsetCvtFields != null) {
					this.needCharsetCvtField[i-1] = Arrays.binarySearch(this.charsetCvtFields, this.fields[i-1]) > -1;
				} else {
					this.needCharsetCvtField[i-1] = Configurator.getDbUtil().isStringField(rsmd.getColumnType(i));
				}
			}
		}
		if(logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("Columns Label :").append(Arrays.toString(this.fields)).toString());
		}
	}

	/**
	 * 执行列表模式SQL查询, 数据填入结果集并返回<br>
	 * Dataset.get与Dataset.list两个方法仅能执行一个
	 * */
	public ArrayList<Object[]> list(String sqlExpression) {
		// Callers should use either list or get on an instance, not both, since both overwrite the
		// same fields and the mode flag.
		this.isListModel = true;
		if(logger.isDebugEnabled()) {
			logger.debug("Excuting 'Dataset.list'");
			logger.debug(new StringBuilder("sqlExpression:").append(sqlExpression).toString());
			logger.debug(new StringBuilder("params:").append(new Gson().toJson(this.params)).toString());
			logger.debug(new StringBuilder("args:").append(Arrays.toString(this.args)).toString());
		}
		try {
			PreparedStatement pst = null;
			ResultSet rs = null;
			try {
				// Resolver output: SQL with ? placeholders plus the values in placeholder order.
				SQLResolver sqlReso = new SQLResolver(sqlExpression, params, args);
				String sql = sqlReso.getPreparedSQL();
				if(this.autoAppendWhere && this.params!=null) {
					String filterWhere = this.params.getString(Configurator.KEY_FILTER_WHERE);
					if(filterWhere!=null && !filterWhere.isEmpty()) {
						// 请求传入的条件不直接拼入SQL：字面量按参数绑定，排在原SQL的参数之后
						SQLResolver filterReso = SQLResolver.filter(filterWhere);
						filterWhere = filterReso.getPreparedSQL();
						sqlReso.getPreparedValues().addAll(filterReso.getPreparedValues());
						if(Configurator.getDbUtil().isNeedCharsetConvertSupport(this.conn)) {
							filterWhere = Configurator.getDbUtil().toDbChar(this.conn, filterWhere);
						}
						String order = "";
						// The trailing ORDER BY is cut off so the filter can go before it and then
						// be reattached. Example: "SELECT a FROM t ORDER BY a" with filter "x=?"
						// becomes "SELECT a FROM t  WHERE x=? order by a", keeping the original
						// case of the order text.
						int orderPos = sql.toLowerCase().lastIndexOf("order by");
						if(orderPos!=-1) {
							order = sql.substring(orderPos);
							sql = sql.substring(0, orderPos);
						}
						// A plain substring search: any "where" in the text, including inside a
						// subquery or identifier, selects AND instead of WHERE.
						int wherePos = sql.toLowerCase().indexOf("where");
						if(wherePos!=-1) {
							sql += " AND "+filterWhere;
						}else {
							sql += " WHERE "+filterWhere;
						}
						sql += " "+order;
					}
				}
				if(this.enablePaging) {
					if(logger.isDebugEnabled()) {
						logger.debug("Countting SQL total rows ...");
					}
					// The count runs first because it clamps pageNum, and the max-row limit below
					// is computed from that clamped value. If the count is 0, pageNum becomes 0
					// and getPageNum then raises it back to at least 1.
					this.countTotalRows(sql, sqlReso.getPreparedValues());
				}
				// A scrollable cursor is needed for rs.absolute, which skips earlier pages.
				pst = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				if(this.enablePaging) {
					// Example: page 3 of size 25 gives maxRows 75; the driver returns at most the
					// first 75 rows.
					int maxRow=this.getPageNum()*this.getPageSize();
					pst.setMaxRows(maxRow);
					if(logger.isDebugEnabled()) {
						logger.debug(new StringBuilder("pst.setMaxRows:").append(maxRow).toString());
					}
				}
				if(logger.isDebugEnabled()) {
					logger.debug(new StringBuilder("Filling pst[").append(sql).append("]...").toString());
				}
				// JDBC indexes start at 1; filter values come after the original query's values,
				// in the same order as their placeholders in the SQL.
				int index = 0;
				for(Object obj : sqlReso.getPreparedValues()) {
					index++;
					this.pstSetObject(pst, index, obj);
				}
				if(logger.isDebugEnabled()) {
					logger.debug("pst.executeQuery ...");
				}
				rs = pst.executeQuery();
				this.readRsMeta(rs.getMetaData());
				this.datas = new ArrayList<Object[]>();
				if(this.enablePaging) {
					// Continuing the example, beginIndex 75-25=50 moves the cursor onto row 50, so
					// next() yields rows 51 to 75. On page 1 the index is 0 and no move is made.
					int beginIndex = pst.getMaxRows() - this.getPageSize();
					if(beginIndex > 0) {
						rs.absolute(beginIndex);
					}
					if(logger.isDebugEnabled()) {
						logger.debug(new StringBuilder("rs.absolute(").append(beginIndex).append(")").toString());
					}
				}
				
				if(logger.isDebugEnabled()) {
					logger.debug("Iterating ResultSet ...");
				}
				while(rs.next()) {
					Object[] rowData = new Object[colsNum];
					for(int i=1;i<=colsNum;i++) {
						Object value = rs.getObject(i);
						// Charset conversion runs first; any value that is then a byte[] is
						// decoded with the configured default charset. If that charset is
						// unsupported, the raw bytes are kept and a warning is logged.
						if(this.needCharsetCvtField[i-1]) {
							value = Configurator.getDbUtil().fromDbChar(this.conn, value);
						}
						if(value instanceof byte[]) {
							if(this.configurator!=null) {
								byte[] bytes = (byte[])value;
								try {
									value = new String(bytes, configurator.getDefaultCharset());
								} catch (UnsupportedEncodingException e) {
									logger.warn("Convert byte[] to String failed.", e);
								}
							}
						}
						rowData[i-1] = value;
					}
					this.datas.add(rowData);
				}
				
				if(logger.isDebugEnabled()) {
					logger.debug(this.datas.size() + " row(s) affected");
				}
			} finally {
				if(rs!=null) {
					rs.close();
				}
				if(pst!=null) {
					pst.close();
				}
			}
		} catch (SQLException ex) {
			// Checked SQL errors are logged and rethrown unchecked, so callers of list see only
			// RuntimeException.
			logger.error(ex, ex);
			throw new RuntimeException(ex);
		}
		// The same list object is stored in datas for later rendering.
		return this.datas;
	}
	
	/**
	 * 执行单条模式SQL查询, 数据填入结果集并返回<br>
	 * Dataset.get与Dataset.list两个方法仅能执行一个
	 * */
	public Map<String, Object> get(String sqlExpression) {
		// Unlike list, no filter clause is appended and no paging or counting is done.
		this.isListModel = false;
		if(logger.isDebugEnabled()) {
			logger.debug("Excuting Dataset.get");
			logger.debug(new StringBuilder("sqlExpression:").append(sqlExpression).toString());
			logger.debug(new StringBuilder("params:").append(new Gson().toJson(this.params)).toString());
			logger.debug(new StringBuilder("args:").append(Arrays.toString(this.args)).toString());
		}
		Object[] rowData = null;
		try {
			PreparedStatement pst = null;
			ResultSet rs = null;
			try {
				SQLResolver sqlReso = new SQLResolver(sqlExpression, params, args);
				String sql = sqlReso.getPreparedSQL();
				pst = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				if(logger.isDebugEnabled()) {
					logger.debug(new StringBuilder("Filling pst[").append(sql).append("]...").toString());
				}
				int index = 0;
				for(Object obj : sqlReso.getPreparedValues()) {
					index++;
					this.pstSetObject(pst, index, obj);
				}
				if(logger.isDebugEnabled()) {
					logger.debug("pst.executeQuery ...");
				}
				rs = pst.executeQuery();
				this.readRsMeta(rs.getMetaData());
				this.datas = new ArrayList<Object[]>();
				if(logger.isDebugEnabled()) {
					logger.debug("Iterating ResultSet ...");
				}
				// Only the first row is read; any further rows are ignored. The row is stored both
				// as an array in datas, for toJson, and by label in row.
				if(rs.next()) {
					rowData = new Object[colsNum];
					row = new IgnoreCaseHashMap<String, Object>();
					for(int i=1;i<=colsNum;i++) {
						Object value = rs.getObject(i);
						if(this.needCharsetCvtField[i-1]) {
							value = Configurator.getDbUtil().fromDbChar(this.conn, value);
						}
						if(value instanceof byte[]) {
							if(this.configurator!=null) {
								byte[] bytes = (byte[])value;
								try {
									value = new String(bytes, configurator.getDefaultCharset());
								} catch (UnsupportedEncodingException e) {
									logger.warn("Convert byte[] to String failed.", e);
								}
							}
						}
						rowData[i-1] = value;
						row.put(fields[i-1], rowData[i-1]);
					}
					this.datas.add(rowData);
				}
				if(logger.isDebugEnabled()) {
					logger.debug(this.datas.size() + " row(s) affected");
				}
			} finally {
				if(rs!=null) {
					rs.close();
				}
				if(pst!=null) {
					pst.close();
				}
			}
		} catch (SQLException ex) {
			logger.error(ex, ex);
			throw new RuntimeException(ex);
		}
		// On a fresh instance this is null when the query returns no rows.
		return this.row;
	}
	
	/**
	 * 计算分页总记录数和总页数
	 * @param sql				查询总记录的SQL语句
	 * @param argsValues		参数对象列表
	 * */
	private void countTotalRows(String sql, ArrayList<Object> argsValues) throws SQLException {
		// The count SQL keeps everything from FROM onward, so it takes the same bound values as
		// the main query.
		String countSql=this.convertToCountSQL(sql);
		if(logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("Count SQL:").append(countSql).toString());
		}
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			pst = conn.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			int index = 0;
			for(Object obj : argsValues) {
				index++;
				this.pstSetObject(pst, index, obj);
			}
			rs = pst.executeQuery();
			if(rs.next()) {
				this.totalRows = rs.getInt(1);
				// Ceiling division: 51 rows at 25 per page give 2 + 1 = 3 pages; 50 rows give
				// exactly 2.
				this.totalPage=this.totalRows/this.getPageSize()+(this.totalRows%this.getPageSize()==0?0:1);
				// A requested page beyond the last is pulled back to the last page, and one below
				// 1 is raised to 1.
				if(this.getPageNum() > this.totalPage) {
					this.pageNum = this.totalPage;
				} else if(this.getPageNum()<1) {
					this.pageNum=1;
				}
				if(logger.isDebugEnabled()) {
					logger.debug(new StringBuilder("TotalRows:").append(this.totalRows).toString());
					logger.debug(new StringBuilder("TotalPage:").append(this.totalPage).toString());
					logger.debug(new StringBuilder("PageNumber:").append(this.pageNum).toString());
				}
			}
		} finally {
			if(rs!=null) rs.close();
			if(pst!=null) pst.close();
		}
	}

	/**
	 * 将查询数据的SQL语句转换成查询总记录数的SQL语句
	 * @param sql		原始查询SQL
	 * */
	public String convertToCountSQL(String sql) {
		// Returns "" when no FROM surrounded by whitespace is found. Any ORDER BY after the last "
		// order by " is dropped, since it does not affect a count.
		String countSql="";
		int pos = -1;
		// Exactly one match: the select list ends where the first part ends, so everything from
		// the whitespace before FROM is kept.
		String[] parts = sql.toLowerCase().split("\\sfrom\\s");
		if(parts.length==2) {
			pos = parts[0].length();
		}else if(parts.length>2){
			// With several matches, text inside parentheses is masked with '?' so a FROM inside a
			// subquery is skipped, and the first FROM at depth 0 is used. Example: "SELECT (SELECT
			// max(b) FROM u) m FROM t" keeps " FROM t".
			char[] chars = sql.toLowerCase().toCharArray();
			int depth = 0;
			for(int i=0; i<chars.length; i++) {
				char ch=chars[i];
				if(ch=='(') {
					depth++;
				}else if(ch==')') {
					depth--;
				}
				if(depth!=0) {
					chars[i]='?';
				}
			}
			Matcher from = Pattern.compile("\\sfrom\\s").matcher(new String(chars));
			pos = from.find() ? from.start() : -1;
		}
		if(pos!=-1){
			countSql="SELECT count(*) "+sql.substring(pos);
		}
		pos = countSql.toLowerCase().lastIndexOf(" order by ");
		if(pos!=-1) {
			countSql=countSql.substring(0, pos);
		}
		return countSql;
	}

	/**
	 * 获得每页显示记录数
	 * */
	public int getPageSize() {
		// Resolution order is the setter value, then the request parameter, then defaultPageSize.
		// The result is cached in the field, so the request is read at most once unless the value
		// is reset below 1.
		if(pageSize<1 && this.params!=null){
			pageSize=this.params.getInt(Configurator.KEY_PAGE_SIZE);
		}
		if(pageSize<1) {
			pageSize=defaultPageSize;
		}
		return pageSize;
	}

	/**
	 * A value below 1 is replaced on the next getPageSize call.
	 */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	
	/**
	 * 获得当前页码
	 * */
	public int getPageNum() {
		// Same lazy order as getPageSize, with 1 as the floor; countTotalRows may later clamp the
		// cached value.
		if(pageNum<1 && this.params!=null){
			pageNum=this.params.getInt(Configurator.KEY_PAGE_NUM);
		}
		if(pageNum<1) pageNum=1;
		return pageNum;
	}

	/**
	 * countTotalRows may overwrite this value with a clamped one.
	 */
	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public int getTotalRows() {
		return totalRows;
	}

	/**
	 * 设置SQL字符串参数值
	 * */
	public void setArguments(Object ...args) {
		this.args = args;
	}

	/**
	 * 设置HTTP请求参数表单对象
	 * */
	public void setParams(Params params) {
		this.params = params;
	}

	/**
	 * 获得数据查询表格列表结果
	 * */
	public ArrayList<Object[]> getDatas() {
		return datas;
	}

	/**
	 * 设置数据查询表格列表结果数据
	 * */
	public void setDatas(ArrayList<Object[]> datas) {
		// Only more than one row switches the mode to list; with 0 or 1 rows the current mode is
		// left as is.
		if(datas!=null && datas.size()>1) {
			this.isListModel = true;
		}
		this.datas = datas;
	}
	
	/**
	 * 列表表格数据转HTML Option
	 * */
	public String toHtmlOption() {
		StringBuffer options = new StringBuffer();
		// Column 0 becomes the escaped value attribute and column 1 the text; later columns are
		// ignored. String.valueOf runs before escaping, so null shows as "null", not &nbsp;.
		for(Object[] array : datas) {
			int idx = 0;
			options.append("<option ");
			for(Object obj : array) {
				if(idx==0){		//value
					options.append("value=\"").append(this.escapeHtmlTag(String.valueOf(obj))).append("\">");
				}else if(idx==1) {	//text
					options.append(this.escapeHtmlTag(String.valueOf(obj)));
				}else {
					break;
				}
				idx++;
			}
			options.append("</option>");
		}
		return options.toString();
	}
	
	/**
	 * 列表表格数据转HTML字符串
	 * */
	public String toHtmlTable() {
		StringBuffer trs = new StringBuffer();
		// Without a template, each row becomes one td per column, preceded by a checkbox whose
		// value is the zero-based row index when checkboxes are on.
		if(this.trTemplete==null) {
			int rowIndex = 0;
			for(Object[] array : this.datas) {
				trs.append("<tr>");
				if(this.useCheckbox) {
					trs.append("<td>");
					trs.append("<input type=\"checkbox\" name=\"rowid\" value=\"")
						.append(rowIndex++)
						.append("\"/>");
					trs.append("</td>");
				}
				for(Object obj : array) {
					trs.append("<td>").append(this.escapeHtmlTag(obj)).append("</td>");
				}
				trs.append("</tr>");
			}
		}else {
			// In a template, ${rowid} becomes the zero-based row index, and any other ${name} is
			// matched case-insensitively against column labels. A name with no matching column
			// stays in the output unchanged.
			Matcher m = Pattern.compile("\\$\\{([a-zA-Z_0-9-.]*)\\}").matcher(this.trTemplete);
			int rowidx=0;
			for(Object[] row : this.datas) {
				StringBuffer tr = new StringBuffer();
				while(m.find()) {
					String var = m.group();
					var = var.substring(2, var.length()-1);
					String value = null;
					if(!"rowid".equalsIgnoreCase(var)) {
						int fidx=0;
						for(String field : this.fields) {
							if(field.equalsIgnoreCase(var)) {
								value=this.escapeHtmlTag(row[fidx]);
								break;
							}
							fidx++;
						}
					}else {
						value=String.valueOf(rowidx);
					}
					// 字段值可能包含$或\，按字面量替换
					m.appendReplacement(tr, Matcher.quoteReplacement(value == null ? m.group() : value));
				}
				m.appendTail(tr);
				// Reset is required so the same matcher scans the template again from the start
				// for the next row.
				m.reset();
				trs.append(tr);
				rowidx++;
			}
		}
		return trs.toString();
	}

	/**
	 * Null renders as &nbsp; so table cells do not collapse.
	 */
	private String escapeHtmlTag(Object obj) {
		if(obj==null) {
			return "&nbsp;";
		}
		String str = String.valueOf(obj);
		// The & is replaced first so the entities added next are not escaped again. Example: "a<b"
		// becomes "a&lt;b".
		return str.replaceAll("&", "&amp;").replaceAll("<", "&lt;")
				.replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&#39;");
	}

	/**
	 * 表格转JSON字符串
	 * */
	public String toJson() {
		// Every value is stringified, so null becomes "null"; keys come from fields in a HashMap,
		// so key order is unspecified. List mode gives a JSON array; single mode gives one object
		// only when exactly one row was read; otherwise the result is "".
		String json = "";
		if(this.isListModel) {
			ArrayList<Map<String, String>> jsonList = new ArrayList<Map<String, String>>();
			for(Object[] array : this.datas) {
				Map<String, String> row = new HashMap<String, String>();
				for(int i=0; i<array.length; i++) {
					row.put(fields[i], String.valueOf(array[i]));
				}
				jsonList.add(row);
			}
			json = new Gson().toJson(jsonList);
		}else if(this.datas.size()==1){
			Object[] array = this.datas.get(0);
			Map<String, String> row = new HashMap<String, String>();
			for(int i=0; i<array.length; i++) {
				row.put(fields[i], String.valueOf(array[i]));
			}
			json = new Gson().toJson(row);
		}
		return json;
	}
	
	/**
	 * 数据表格转JSON返回消息对象
	 * */
	public RespMsg respMsg() {
		// List mode sends the rendered HTML table plus the paging numbers; single mode sends the
		// row map. In both cases the message is also registered in WebContext.
		RespMsg msg = new RespMsg();
		if(this.isListModel) {
			msg.setDataTable(this.toHtmlTable());
			msg.addProperty("totalPage", this.totalPage);
			msg.addProperty("totalRows", this.totalRows);
			msg.addProperty("pageNum", this.pageNum);
			msg.addProperty("pageSize", this.pageSize);
		}else {
			msg.setDataObject(this.row);
		}
		WebContext.setRespMsg(msg);
		return msg;
	}
	
	/** 数据表格转HTML Options返回消息对象<br>
	 * 数据表格需查询#2个字段, #1字段作为value, #2字段作为text */
	public RespMsg toOptionRespMsg() {
		RespMsg msg = new RespMsg();
		// Reuses toHtmlOption, so the query must select the value column first and the text column
		// second.
		msg.setDataOption(toHtmlOption());
		WebContext.setRespMsg(msg);
		return msg;
	}

	/**
	 * 返回数据表格列表对象
	 * */
	public RespMsg toDataListRespMsg() {
		RespMsg msg = new RespMsg();
		// Sends the raw labels and row arrays, with no HTML rendering or escaping, and registers
		// the message in WebContext.
		msg.setDataList(fields, datas);
		WebContext.setRespMsg(msg);
		return msg;
	}
	
	/**
	 * 将数据对象放入HTTP Request中
	 * */
	public void toRequest(String attrName) {
		// Stores the live list or map object as a request attribute, chosen by the current mode.
		if(this.isListModel) {
			WebContext.getRequest().setAttribute(attrName, this.datas);
		}else {
			WebContext.getRequest().setAttribute(attrName, this.row);
		}
	}

	/**
	 * 获取HTML表格渲染模板TR字符串
	 * */
	public String getTrTemplete() {
		return trTemplete;
	}

	/**
	 * 设置HTML表格渲染-模板TR字符串<br>
	 * 
	 * <blockquote><pre>
	 * trTemplete		${field}作为占位符, field匹配查询SQL的字段即可
	 * </pre></blockquote>
	 * */
	public void setTrTemplete(String trTemplete) {
		// Setting a template replaces the default cell layout and checkbox column in toHtmlTable.
		this.trTemplete = trTemplete;
	}
	
	/**
	 * 设置HTML表格渲染-Checkbox勾选是否可见
	 * */
	public void useCheckbox(boolean flag) {
		this.useCheckbox = flag;
	}
	
	/**
	 * 获取查询结果表头字段列表
	 * */
	public String[] getFields() {
		return fields;
	}
	
	/**
	 * 是否为列表模式，非列表即为单记录模式<br>
	 * 执行了Dataset.list方法后会自动设置为true<br>
	 * 执行了Dataset.get方法后会自动设置为false<br>
	 * */
	public boolean isListModel() {
		return isListModel;
	}

	/**
	 * 设置是否为列表模式
	 * 
	 * */
	public void setListModel(boolean isListModel) {
		// This flag also picks the output of respMsg, toJson and toRequest, so changing it after a
		// query changes what they emit.
		this.isListModel = isListModel;
	}

	/**
	 * 是否自动在SQL语句后添加HTTP参数sl.filter_where<br>
	 * 仅对Dataset.list有效<br>
	 * */
	public boolean isAutoAppendWhere() {
		return autoAppendWhere;
	}

	/**
	 * 设置：是否自动在SQL语句后添加HTTP参数sl.filter_where<br>
	 * 仅对Dataset.list有效<br>
	 * */
	public void setAutoAppendWhere(boolean autoAppendWhere) {
		// get never reads this flag; it affects only list.
		this.autoAppendWhere = autoAppendWhere;
	}

	/**是否启用分页机制*/
	public boolean isEnablePaging() {
		return enablePaging;
	}

	/**设置：是否启用分页机制*/
	public void setEnablePaging(boolean enablePaging) {
		// When off, list skips the count query, the row limit and the cursor skip, and reads every
		// row.
		this.enablePaging = enablePaging;
	}
}
