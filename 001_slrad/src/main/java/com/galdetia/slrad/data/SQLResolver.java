package com.galdetia.slrad.data;

import com.galdetia.slrad.Params;
import com.galdetia.slrad.web.WebContext;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SQLResolver {
	private static Log logger = LogFactory.getLog(SQLResolver.class);
	private String sqlExpression;
	private Params params;
	private Object[] args;
	private ArrayList<Object> preparedValues = new ArrayList<Object>(); // 预处理中的预备值
	private ArrayList<String> variables = new ArrayList<String>(); // sql表达式中的变量
	private String preparedSQL; // 预处理后的SQL

	public SQLResolver(String sqlExpression, Params params, Object... args) {
		this.sqlExpression = sqlExpression;
		this.params = params;
		this.args = args;
		interpretSQL();
	}

	public String getPreparedSQL() {
		return preparedSQL;
	}

	public ArrayList<Object> getPreparedValues() {
		return preparedValues;
	}
	
	public ArrayList<String> getVariables() {
		return this.variables;
	}

	/**
	 * @describe 把${}中间的表达式替换为'?',并把表达式中的变量做相应的替换.变量取自params
	 */
	private void interpretSQL() {
		String var;
		Object value;
		Matcher m;
		if (logger.isDebugEnabled())
			logger.debug("Interpreting SQL Expression ...");
		StringBuffer sql = new StringBuffer();
		// A variable name needs at least one character and cannot contain "}"; "${}" is left in
		// the SQL as it is.
		m = Pattern.compile("\\$\\{([^\\}]+)\\}").matcher(sqlExpression);
		while (m.find()) {
			var = m.group(); // 去掉${,和}
			var= var.substring(2,var.length()-1);
			this.variables.add(var); 
			value = getSqlVarValue(var);
			// 加入预备值
			this.preparedValues.add(value); 
			
			// "?" contains no "$" or "\", so appendReplacement inserts it literally.
			m.appendReplacement(sql, "?");
		}
		m.appendTail(sql); 
		preparedSQL = sql.toString();
	}

	/**
	 * @describe 获取指定变量值,变量取自args数组,或者params
	 */
	private Object getSqlVarValue(String var)  {
		Object value=null;
		// "userId" always comes from the current web user, ahead of args and params.
		if("userId".equals(var)) return WebContext.getCurrentUserId();
		if (args != null && args.length > 0) {
			try
			{ 
				// Numeric names index into args. Non-numeric names, an index past the end, or a
				// null arg fall through to params.
				int index = Integer.parseInt(var);
				if (index < args.length) {
					value = args[index];
					if (logger.isDebugEnabled())
						logger.debug("Find var " + var + ",value="
								+ String.valueOf(value) + " in args.");
				}	 
			}catch(NumberFormatException e){
				
			}
		}
		if (value == null && params != null) {
			value = params.get(var);
			if (logger.isDebugEnabled())
			{
				String val=String.valueOf(value);
				// Masks the value only in the log; the real value is still bound.
				if("password".equalsIgnoreCase(var)) val="*******";
				
				logger.debug("Find var " + var + ",value="
						+val + " in Params.");
			} 
		}
		
		return value;
	}

}
