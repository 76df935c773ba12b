/*
 * Holds the framework's startup settings and the shared names under which the current user,
 * configurator, service, response messages, views, redirects, filters and paging values are
 * passed. Most settings are plain per-instance properties. The page-size and table-cache-size
 * accessors read and write static fields on Dataset and DbUtil, and the DbUtil accessors swap a
 * static instance, so those changes reach every user of those classes. validate() checks the
 * required combination of whatever the setters have set by the time it is called.
 */
package com.galdetia.slrad.config;

import com.galdetia.slrad.data.Dataset;
import com.galdetia.slrad.data.DbUtil;
import com.galdetia.slrad.web.UserPermission;

import java.lang.reflect.Field;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Configurator {
	/**
	 * Names from here down are string keys, so changing one breaks any code that still reads or
	 * writes the old name.
	 */
	public static final String KEY_USER_IN_SESSION = "sl.current_user";
	public static final String KEY_CONFIGURATOR = "sl.configurator";
	public static final String KEY_SERVICE = "sl.service";
	
	//在response中传递输出信息
	public static final String KEY_RESPMSG = "sl.respmsg";
	
	//在response中传递要显示的jsp名称
	public static final String KEY_RESULT_VIEW = "sl.result_view";
	
	//在response中传递要跳转的页面
	public static final String KEY_REDIRECT = "sl.redirect";
	
	//在请求参数中传递额外的查询条件
	public static final String KEY_FILTER_WHERE = "sl.filter_where";
	public static final String KEY_PAGE_NUM = "sl.page_num";
	public static final String KEY_PAGE_SIZE = "sl.page_size";

	//系统操作
	public static final String KEY_SYSTEM_SERVICE_START = "server.start";
	public static final String KEY_SYSTEM_SERVICE_STOP = "server.stop";
	public static final String KEY_SYSTEM_SERVICE_STATE = "server.state";
	
	//权限标识符
	public static final String KEY_PERMISSION = "sl.pid";
	
	//检查权限的服务名称
	public static final String KEY_PERMISSION_SERVICE = "service.permission";
	
	//查询权限列表的服务名称
	public static final String KEY_PERMISSION_LIST_SERVICE = "service.permissionList";
	
	//插件服务
	public static final String KEY_PLUGIN_SERVICE = "sl.plugin_service";
	
	//插件所在包
	public static final String PLUGIN_PACKAGE = "com.galdetia.slrad.plugin";
	
	//数据库字符集转换
	public static final String DATABASE_CHARSET_CONVERT = "slrad_charset_convert";
	
	private static Log logger = LogFactory.getLog(Configurator.class);
	
	/**
	 * servicePackage starts null and must be set before validate(), as must loginUrl and
	 * permissionService while needLoginFirst stays true.
	 */
	private String defaultCharset = "UTF-8";
	private boolean needLoginFirst = true;
	private String servicePackage;
	private String loginUrl;
	private boolean devMode = false;
	
	//可替换的数据库查询接口
	private static DbUtil dbUtil = new DbUtil();
	private Class systemService;
	/**
	 * Holds a class rather than an instance of the permission checker, and validate() requires it
	 * whenever login is required.
	 */
	private Class<? extends UserPermission> permissionService;
	
	public static DbUtil getDbUtil() {
		return dbUtil;
	}

	/**
	 * Replaces the single static instance for all code, not just this object, and getDbUtil
	 * returns whatever was set last.
	 */
	public static void setDbUtil(DbUtil dbUtilObj) {
		Configurator.dbUtil = dbUtilObj;
	}

	public Class<? extends UserPermission> getPermissionService() {
		return permissionService;
	}

	public void setPermissionService(
			Class<? extends UserPermission> permissionService) {
		this.permissionService = permissionService;
	}

	public boolean isNeedLoginFirst() {
		return needLoginFirst;
	}
	
	/**
	 * Reads and writes a static field on DbUtil, so the value is global rather than per
	 * configurator.
	 */
	public int getMaxTableStructCacheSize() {
		return DbUtil.maxTableStructCacheSize;
	}

	public void setMaxTableStructCacheSize(int maxTableStructCacheSize) {
		DbUtil.maxTableStructCacheSize = maxTableStructCacheSize;
	}

	/**
	 * Reads and writes the static Dataset.defaultPageSize, so every Dataset sees the change.
	 */
	public int getDeaultPageSize() {
		return Dataset.defaultPageSize;
	}

	public void setDeaultPageSize(int deaultPageSize) {
		Dataset.defaultPageSize = deaultPageSize;
	}

	public void setNeedLoginFirst(boolean needLogin) {
		this.needLoginFirst = needLogin;
	}

	public String getServicePackage() {
		return servicePackage;
	}

	public void setServicePackage(String servicePackage) {
		this.servicePackage = servicePackage;
	}

	public String getDefaultCharset() {
		return defaultCharset;
	}

	public void setDefaultCharset(String defaultCharset) {
		this.defaultCharset = defaultCharset;
	}

	public String getLoginUrl() {
		return loginUrl;
	}

	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}

	public Class getSystemService() {
		return systemService;
	}

	public void setSystemService(Class systemService) {
		this.systemService = systemService;
	}

	public boolean isDevMode() {
		return devMode;
	}

	public void setDevMode(boolean devMode) {
		this.devMode = devMode;
	}

	/**
	 * Throws IllegalArgumentException on the first missing required setting, while systemService,
	 * defaultCharset and devMode are never checked.
	 */
	public void validate() {
	
		try {
			// At debug level, logs every declared field as name=value, static ones included. Any
			// exception during this logging is swallowed, so it never blocks the checks below.
			if(logger.isDebugEnabled()) {
				Field[] fields = this.getClass().getDeclaredFields();
				for(Field field : fields) {
					if(!"logger".equals(field.getName()))
						logger.debug(field.getName() + "=" + field.get(this));
				}
			}
		} catch(Exception e) {}
		
		if(this.servicePackage == null) {
			throw new IllegalArgumentException("Argument servicePackage don't allow null ");
		}
		
		// With login disabled, loginUrl and permissionService may stay null.
		if(this.needLoginFirst) {
			if(this.loginUrl == null)
				throw new IllegalArgumentException("Argument loginUrl don't allow null ");
			
			if(this.permissionService == null)
				throw new IllegalArgumentException("Argument permissionService don't allow null ");
		}
	}
}
