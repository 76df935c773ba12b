/*
 * Turns an expression with ${name} placeholders into prepared SQL with "?" marks and a matching
 * ordered value list. Each value comes from the current user id, from positional args, or from
 * Params. filter builds such an expression from a request-supplied condition, using a restricted
 * token grammar and binding every literal as a value. The constructor resolves everything at once,
 * so args and params must be complete when it is built.
 */
package com.galdetia.slrad.data;

import com.galdetia.slrad.Params;
import com.galdetia.slrad.web.WebContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
	/** 过滤条件中可用的关键字，其余单词均为字段名 */
	private static final List<String> FILTER_KEYWORDS = Arrays.asList("and", "or", "not", "like", "in", "is", "between");
	/** 过滤条件的记号：字符串字面量、数字、单词、运算符与括号 */
	private static final Pattern FILTER_TOKEN = Pattern.compile("\\s*(?:'((?:[^']|'')*)'|(-?\\d+(?:\\.\\d+)?)|([\\p{L}_][\\p{L}\\p{N}_.]*)|(<>|!=|<=|>=|=|<|>|\\(|\\)|,))\\s*");

	public SQLResolver(String sqlExpression, Params params, Object... args) {
		this.sqlExpression = sqlExpression;
		this.params = params;
		this.args = args;
		interpretSQL();
	}

	/**
	 * 解析请求传入的过滤条件(sl.filter_where)：字面量改为 ${n} 变量，取值按序绑定，整个条件加括号。
	 * 条件只能由字段名、字面量、NULL、比较运算符、AND/OR/NOT/LIKE/IN/IS/BETWEEN、括号和逗号组成，
	 * 否则抛出 IllegalArgumentException，例如 qty=100 AND name<>'a' 得到 (qty = ? AND name <> ?)
	 */
	public static SQLResolver filter(String filterWhere) {
		ArrayList<Object> values = new ArrayList<Object>();
		StringBuilder expression = new StringBuilder("(");
		Matcher m = FILTER_TOKEN.matcher(filterWhere);
		// depth counts open parentheses, and lastEndsOperand records whether the previous token
		// ended an operand.
		int pos = 0, depth = 0;
		boolean lastEndsOperand = false;
		while (pos < filterWhere.length()) {
			// Every character must belong to a token that starts exactly at pos, so characters
			// such as ';' or '"' make the whole filter invalid.
			if (!m.find(pos) || m.start() != pos) throw new IllegalArgumentException("Invalid filter where: " + filterWhere);
			pos = m.end();
			String word = m.group(3), symbol = m.group(4);
			boolean operand = word == null ? symbol == null : !FILTER_KEYWORDS.contains(word.toLowerCase());
			// 操作数或左括号不能紧跟操作数或右括号(如函数调用、子查询)，右括号不能多于左括号
			if ((operand || "(".equals(symbol)) && lastEndsOperand || ")".equals(symbol) && --depth < 0) {
				throw new IllegalArgumentException("Invalid filter where: " + filterWhere);
			}
			if ("(".equals(symbol)) depth++;
			if (word == null && symbol == null) {
				// A literal becomes ${n}, where n is its index in values, so the constructor later
				// binds it from args[n]. For example, "qty=100 AND name<>'a'" gives "(qty = ${0}
				// AND name <> ${1})" with values [100, "a"].
				expression.append("${").append(values.size()).append("} ");
				// Quoted text is unescaped and numbers become BigDecimal, so no bound value is
				// ever null.
				values.add(m.group(1) != null ? m.group(1).replace("''", "'") : new BigDecimal(m.group(2)));
			} else {
				expression.append(word != null ? word : symbol).append(' ');
			}
			lastEndsOperand = operand || ")".equals(symbol);
		}
		// Rejects filters that leave a parenthesis open.
		if (depth != 0) throw new IllegalArgumentException("Invalid filter where: " + filterWhere);
		return new SQLResolver(expression.toString().trim() + ")", null, values.toArray());
	}

	public String getSqlExpression() {
		return sqlExpression;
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
		// Each occurrence, including a repeated name, adds one "?" and one value in order, so the
		// value list always lines up with the marks.
		m = Pattern.compile("\\$\\{([^\\}]+)\\}").matcher(sqlExpression);
		while (m.find()) {
			var = m.group(); // 去掉${,和}
			var= var.substring(2,var.length()-1);
			this.variables.add(var); 
			value = getSqlVarValue(var);
			// 加入预备值
			this.preparedValues.add(value); 
			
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
		// ${userId} always comes from WebContext, ahead of args and params.
		if("userId".equals(var)) return WebContext.getCurrentUserId();
		if (args != null && args.length > 0) {
			try
			{ 
				// A numeric name indexes args. A non-numeric name, an out-of-range index or a null
				// arg falls through to Params, so ${2} with two args becomes params.get("2").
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
				// Only the log text is masked; the bound value is unchanged.
				if("password".equalsIgnoreCase(var)) val="*******";
				
				logger.debug("Find var " + var + ",value="
						+val + " in Params.");
			} 
		}
		
		return value;
	}

}
