/*
 * Starts and stops the Proxool connection pools defined in an XML file under the web root, and
 * hands out pooled connections by alias. It also caches TableStruct metadata keyed by pool alias,
 * catalog and table name, and evicts the least recently accessed entry once the cache grows past
 * maxTableStructCacheSize. For pools whose definition names a database charset, it re-encodes
 * strings between that charset and GBK. isNeedCharsetConvertSupport fills both charset maps and
 * getNeedConvertCharsetName only reads them, so fromDbChar and toDbChar call the former first.
 */
package com.galdetia.slrad.data;

import com.galdetia.slrad.config.Configurator;
import com.galdetia.slrad.web.WebContext;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.logicalcobwebs.cglib.proxy.Factory;
import org.logicalcobwebs.proxool.ConnectionPoolDefinitionIF;
import org.logicalcobwebs.proxool.ProxoolException;
import org.logicalcobwebs.proxool.ProxoolFacade;
import org.logicalcobwebs.proxool.configuration.JAXPConfigurator;

public class DbUtil {
	/**
	 * Resolved against the web application root by WebContext.getRealPath before it is handed to
	 * Proxool.
	 */
	private final static String configFilePath = "/WEB-INF/galdetia-proxool.xml";
	/**
	 * Public and mutable; every insert that pushes the cache size above this value evicts one
	 * entry.
	 */
	public static int maxTableStructCacheSize = 500;
	/** Shared by all requests, so it is a concurrent map. */
	public static Map<String, TableStruct> tableStructMap = new ConcurrentHashMap<String, TableStruct>();

	private static Log logger = LogFactory.getLog(DbUtil.class);
	
	/**
	 * Per pool alias, memoises whether charset conversion applies; an entry is written on the
	 * first successful lookup and never refreshed.
	 */
	private static Map<String,Boolean> charsetCvtSupport = new ConcurrentHashMap<String,Boolean>();
	/**
	 * Per pool alias, the database charset name; only aliases whose conversion flag is true get an
	 * entry here.
	 */
	private static Map<String,String> charsetCvt = new ConcurrentHashMap<String,String>();
	
	/**
	 * Static, so the first start on any instance configures the pools for the whole class.
	 */
	private static boolean isStarted = false;
	
	public void start() throws Exception
	{
		if(isStarted) return;
		if (logger.isDebugEnabled()) {
			logger.debug("Loading " + configFilePath + " ...");
		}
		// 启用shanli-proxool管理池
		File config = WebContext.getRealPath(configFilePath);
		// Registers every pool declared in the XML with Proxool, after which "proxool.<alias>"
		// URLs resolve through DriverManager.
		JAXPConfigurator.configure(config.getAbsolutePath(), false);
		isStarted = true;
	}
	
	public String[] getDbAliases(){
		return ProxoolFacade.getAliases();
	}

	public void shutdown() {
		if (logger.isDebugEnabled()) {
			logger.debug("Closing galdetia-proxool ..." );
		}
		// 释放资源.
		ProxoolFacade.shutdown();
	}

	/**
	 * For a pool connection this gives "alias#id"; any failure, or a connection that is not from
	 * the pool, falls back to String.valueOf, so a null connection yields "null".
	 */
	public String getConnectionId(Connection conn) {
		try {
			if (isProxoolConnection(conn)) {
				return ProxoolFacade.getAlias(conn) + "#"
						+ ProxoolFacade.getId(conn);
			}
		} catch (Exception e) {

		}
		return String.valueOf(conn);
	}

	public Connection getConnection(String alias) throws SQLException {
		// The prefix test is case-insensitive here: "PROXOOL.db" passes unchanged, while "db"
		// becomes "proxool.db".
		if (!alias.toLowerCase().startsWith("proxool.")) {
			alias = addProxoolPrefix(alias);
		}
		return DriverManager.getConnection(alias);
	}

	private static String addProxoolPrefix(String alias) {
		if (!alias.startsWith("proxool.")) {
			alias = "proxool." + alias;
		}
		return alias;
	}

	public TableStruct getTableStruct(Connection conn, String schema,
			String table) {

		try {
			String fullTableName = (schema == null ? "" : (schema + "."))
					+ table;

			// The key joins alias, catalog and the optionally schema-qualified table; for example
			// alias "main", catalog "sales", schema null and table "orders" give
			// "main.sales.orders".
			String tableId = findConnectionAlias(conn) + "." + conn.getCatalog() + "."+fullTableName;
			if (logger.isDebugEnabled()) {
				logger.debug("Finding table '" + tableId + "' struct ...");
			}
			TableStruct tableStruct = tableStructMap.get(tableId);
			if (logger.isDebugEnabled()) {
				logger.debug("Finded table's struct from cache:" + tableStruct);
			}
			if (tableStruct == null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Analysing table '" + tableId + "' struct ");
				}
				tableStruct = new TableStruct(conn, schema, table);
				tableStructMap.put(tableId, tableStruct);

				// 清除最旧的表结构数据
				if (tableStructMap.size() > maxTableStructCacheSize) {
					Set<String> keys = tableStructMap.keySet();
					String removeKey = "";
					long minLastAccessTime = System.currentTimeMillis();
					for (String key : keys) {
						// Another request may have removed the key since the iteration began.
						TableStruct tmpTS = tableStructMap.get(key);
						if (tmpTS != null && tmpTS.lastAccessTime < minLastAccessTime) {
							minLastAccessTime = tmpTS.lastAccessTime;
							removeKey = key;
						}
					}
					tableStructMap.remove(removeKey);
					if (logger.isDebugEnabled()) {
						logger
								.debug("Overflow max cache size,'NRU' remove table struct:"
										+ removeKey);
					}
				}
			}
			// Stamping on every hit, not only on creation, is what lets eviction prefer the least
			// recently used structure.
			tableStruct.lastAccessTime = System.currentTimeMillis();
			return tableStruct;
		} catch (Exception e) {
			logger.error("Get table stuct failed.", e);
			// Any failure, including a SQLException from scanning, reaches the caller unchecked.
			throw new RuntimeException(e);
		}

	}

	/**
	 * Tries the Proxool alias first, then the JDBC URL, then a random UUID. A UUID result differs
	 * on each call, so a cache key built from it is never found again.
	 */
	public static String findConnectionAlias(Connection conn) throws SQLException, ProxoolException {

		String connAlias = null;

		if (isProxoolConnection(conn)) {
			connAlias = ProxoolFacade.getAlias(conn);
		}
		// 获取连接(proxool)失败，尝试通过数据库连接获取.

		if (connAlias == null || connAlias.trim().isEmpty()) {
			connAlias = conn.getMetaData().getURL();
		}
		if (connAlias == null || connAlias.trim().isEmpty()) {
			// 都取不到时使用随机guid
			connAlias = UUID.randomUUID().toString();
		}

		return connAlias;
	}

	public static boolean isProxoolConnection(Connection conn){
		// Any connection implementing the cglib Factory interface is treated as a Proxool
		// connection.
		return conn instanceof Factory;
	}
	
	/**
	 * 判断连接conn是否需要字符转译. 
	 * 信息来源于proxool连接池的delegate属性slrad_charset_convert,
	 * 其值为数据库字符编码,为空、false或no时不转译.
	 * 
	 * @param conn
	 * @return
	 */
	public boolean isNeedCharsetConvertSupport(Connection conn)
	{
		if(!isProxoolConnection(conn)) return false;
		try {
			String alias=ProxoolFacade.getAlias(conn);
			
			// Both true and false results are memoised per alias. An exception is not memoised, so
			// the next call tries again.
			if(charsetCvtSupport.containsKey(alias)){
				return charsetCvtSupport.get(alias);
			}else{
				ConnectionPoolDefinitionIF cpd = ProxoolFacade
					.getConnectionPoolDefinition(alias);
				if(cpd==null){
					charsetCvtSupport.put(alias, false);
					return false;
				}
				String charset = cpd.getDelegateProperty(Configurator.DATABASE_CHARSET_CONVERT);
				// For example, the delegate property "UTF-8" enables conversion and records
				// "UTF-8", while "No" or "FALSE" disables it.
				if(charset==null||charset.trim().isEmpty()|| "false".equalsIgnoreCase(charset) || "no".equalsIgnoreCase(charset)){
					charsetCvtSupport.put(alias, false);
					return false;
				}
				charsetCvtSupport.put(alias, true);
				charsetCvt.put(alias, charset);
				return true;
			} 
		} catch (Exception e) {
			logger.warn("Read proxool charset convert config failed,charset convert disabled.");
		}
		return false;
	}
	
	/**
	 * 获取需要字符集转换的数据库字符集名称,转换方向:DB->GBK,DB<-GBK
	 * 
	 * @param conn
	 * @return
	 */
	public String getNeedConvertCharsetName(Connection conn)
	{
		// Returns null until isNeedCharsetConvertSupport has recorded a charset for this alias.
		if(!isProxoolConnection(conn)) return null;
		
		try {
			String alias = ProxoolFacade.getAlias(conn);
			return charsetCvt.get(alias); 
		} catch (Exception e) {
			logger.warn("Get connection's proxool alias failed,charset convert canceled.",e);
			return null;
		} 
	}
	
	/**
	 * 判断dataType是否为字符类型
	 * 
	 * @return
	 */
	public boolean isStringField(int dataType){
		return dataType == Types.CHAR || dataType == Types.CLOB
		|| dataType == Types.LONGNVARCHAR || dataType == Types.LONGVARCHAR
		|| dataType == Types.NCHAR || dataType == Types.NCLOB
		|| dataType == Types.SQLXML || dataType == Types.VARCHAR;
	}
	
	/**
	 * 将字符串从数据库字符集准换为GBK
	 * 
	 * @param str
	 * @return
	 */
	public String fromDbChar(Connection conn,Object str){
		if(str==null) return null;
		if (!isNeedCharsetConvertSupport(conn))
			return String.valueOf(str);
		String charset = getNeedConvertCharsetName(conn);
		if(charset==null) return String.valueOf(str);
		
		try {
			// Encodes the text with the database charset and decodes those bytes as GBK; if the
			// charset name is unknown, it logs and returns the text unchanged.
			return new String(String.valueOf(str).getBytes(charset),"GBK");
		} catch (UnsupportedEncodingException e) {
			logger.warn("Convert '"+str+"' from "+charset+" to GBK failed",e);
		}
		return String.valueOf(str);
	}
	/**
	 * 将字符串从GBK准换为数据库字符集
	 * 
	 * @param str
	 * @return
	 */
	public String toDbChar(Connection conn,Object str){
		if(str==null) return null;
		if (!isNeedCharsetConvertSupport(conn))
			return String.valueOf(str);
		String charset = getNeedConvertCharsetName(conn);
		if(charset==null) return String.valueOf(str);
		
		try { 
			// The reverse of fromDbChar: it encodes as GBK and decodes with the database charset.
			return new String(String.valueOf(str).getBytes("GBK"),charset);
		} catch (UnsupportedEncodingException e) {
			logger.warn("Convert '"+str+"' from GBK to "+charset+" failed",e);
		}
		return String.valueOf(str);
	}

	
}
