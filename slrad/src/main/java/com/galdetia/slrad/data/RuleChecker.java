/*
 * Holds an ordered list of SQL rules, each pairing a connection, a query, whether a result must
 * exist, and an error message. check runs the rules in order through Dataset with the shared
 * Params and stops at the first rule that fails or throws. It records that rule and its message in
 * a fresh RespMsg. respMsg then publishes the result to WebContext. Set a default connection
 * before using the three-argument addRule.
 */
package com.galdetia.slrad.data;

import com.galdetia.slrad.Params;
import com.galdetia.slrad.RespMsg;
import com.galdetia.slrad.web.WebContext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RuleChecker {
	private static Log logger = LogFactory.getLog(RuleChecker.class);
	private ArrayList<DataRule> rules = new ArrayList<DataRule>();
	/**
	 * This default connection is copied into each rule when it is created, so a later setConn does
	 * not change rules already added.
	 */
	private Connection conn;
	private DataRule failRule;
	private boolean isSuccess;
	private RespMsg resp = new RespMsg();
	private Params params;
	 

	/**
	 * An inner class, so code outside RuleChecker creates instances with checker.new
	 * DataRule(...).
	 */
	public class DataRule {
		private Connection conn;
		private String sqlExpression;
		/**
		 * When true, the query must return a non-null value; when false, it must return null.
		 */
		private boolean exist;
		private String message;

		public DataRule(Connection conn, String sqlExpression, boolean exist,
				String message) {
			this.conn = conn;
			this.sqlExpression = sqlExpression;
			this.exist = exist;
			this.message = message;
		}

		public Connection getConn() {
			return conn;
		}

		public void setConn(Connection conn) {
			this.conn = conn;
		}

		public String getSqlExpression() {
			return sqlExpression;
		}

		public void setSqlExpression(String sqlExpression) {
			this.sqlExpression = sqlExpression;
		}

		public boolean isExist() {
			return exist;
		}

		public void setExist(boolean exist) {
			this.exist = exist;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

	}

	public RuleChecker() {
	}

	public RuleChecker(Connection conn) {
		this.conn = conn;
	}

	/**
	 * @describe 添加一条检查规则
	 * 
	 */
	public void addRule(DataRule rule) {
		this.rules.add(rule);
	}

	public void addRule(String sqlExpression, boolean exist, String message) {
		if (this.conn == null) {
			throw new IllegalArgumentException(
					"the default connection can't be null");
		}
		this.rules.add(new DataRule(conn, sqlExpression, exist, message));
	}

	public void addRule(Connection conn, String sqlExpression, boolean exist,
			String message) {
		this.rules.add(new DataRule(conn, sqlExpression, exist, message));
	}

	/**
	 * @describe 规则检查,遇到第一条不通过的规则即停止
	 * 
	 * @return 检查结果消息
	 * @throws SQLException 
	 */
	public RespMsg check() throws SQLException {
		// Each check starts afresh, so an earlier failure leaves no message or rule behind.
		isSuccess = true;
		resp = new RespMsg();
		failRule = null;
		for (DataRule rule : rules) {
			try {
				if(logger.isDebugEnabled()) logger.debug("rule check sql:"+rule.getSqlExpression()+",must "+(rule.isExist()?"":"not")+" exist");
				Dataset dataset = new Dataset(rule.getConn());
				if(params!=null) dataset.setParams(params);
				Object result = dataset.get(rule.getSqlExpression());
				// A rule passes when existence matches the result. For example, with exist=false a
				// query that returns a value fails.
				if(!((result==null && !rule.exist)|| (result!=null && rule.exist))){ 
					failRule = rule;
					isSuccess = false;
					if(logger.isDebugEnabled()) logger.debug("Rule check fail.");
					resp.setErrorMessage(rule.getMessage()); 
				}else{
					if(logger.isDebugEnabled()) logger.debug("Rule check pass.");
					// A passing rule skips the break and the next rule runs; a failing rule falls
					// through to the break.
					continue;
				} 
			} catch (Exception e) {  
				resp.setErrorMessage("规则检查发生错误："+e.getMessage());
				isSuccess = false;
				failRule = rule;
				logger.error(e,e);
				// The remaining rules are not run, and the caller gets the exception instead of
				// the RespMsg, although resp and failRule still hold the error.
				throw new SQLException(e);
			}
			break;
		}
		return resp;
	}

	/**
	 * Reflects only the latest check, so call it after check.
	 */
	public RespMsg respMsg(){
		WebContext.setRespMsg(resp);
		return resp;
	}

	public ArrayList<DataRule> getRules() {
		// Returns the live list, so changes made by callers affect the next check.
		return rules;
	}

	public void setRules(ArrayList<DataRule> rules) {
		this.rules = rules;
	}

	public Connection getConn() {
		return conn;
	}

	public boolean isSuccess() {
		return isSuccess;
	}

	/**
	 * @describe 单一设定默认的链接
	 */
	public void setConn(Connection conn) {
		this.conn = conn;
	}

	public DataRule getFailRule() {
		return failRule;
	}

	public void setParams(Params params) {
		this.params = params;
	}
}
