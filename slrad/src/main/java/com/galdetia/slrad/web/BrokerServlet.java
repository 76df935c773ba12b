/*
 * Serves as a front controller: init applies the subclass configuration, starts the connection
 * pool, loads the permission table and starts the system service on a side thread. Every GET is
 * sent to the login page. A POST names a service and/or a view. doPost checks them against the
 * permission table, runs the service through ServiceInvoker with injected connections and Params,
 * and then redirects, forwards or writes a JSON RespMsg. The connections a request borrows are
 * committed when the service result is true and rolled back otherwise, and files queued in
 * DataAccess are deleted only on success.
 */
package com.galdetia.slrad.web;

import com.google.gson.Gson;
import com.galdetia.slrad.Params;
import com.galdetia.slrad.RespMsg;
import com.galdetia.slrad.ServiceInvoker;
import com.galdetia.slrad.config.Configurator;
import com.galdetia.slrad.data.DataAccess;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BrokerServlet extends HttpServlet {
	private static final String VERSION = "1.08";
	private static final String DATE = "20130514";
	private static final long serialVersionUID = -6603923413388618758L;
	private static Log logger = LogFactory.getLog(BrokerServlet.class);
	
	protected Configurator config = new Configurator();
	private String contextPath;
	/**
	 * Aliases reported by the pool at startup. injectArgumentsToService passes them to each
	 * invoker to decide which connections to open.
	 */
	protected String[] dbAliases;
	/**
	 * Written by the background thread in init and read by request threads, hence volatile. It
	 * stays null until that thread finishes, or for good if instantiation fails.
	 */
	private volatile Object systemServiceInstance;
	/**
	 * Replaced as a whole object by initPermissionService and read without locking by
	 * permissionCheck. It stays null while no permission service is configured.
	 */
	private volatile Map<String,String[]> permissionMapTable;

	/**
	 * Implemented by subclasses to fill in config. init calls it once, before validation and
	 * before the pool starts.
	 */
	abstract public void config();

	@Override
	public void init() throws ServletException {
		System.out.println("SLRAD Framework Version:"+VERSION);
		System.out.println("SLRAD Framework Date:"+DATE);
		WebContext.setServletContext(this.getServletContext());
		contextPath = this.getServletContext().getContextPath();
		if(logger.isInfoEnabled()){
			logger.info(new StringBuilder("Initialzing SLRAD framework [").append(contextPath).append("] ...").toString());
		}
		
		if(logger.isInfoEnabled()){
			logger.info(new StringBuilder("Configuring SLRAD framework [").append(contextPath).append("] ...").toString());
		}
		
		// config() must run first so that validate and the pool start see the subclass settings.
		this.config();
		config.validate();
		
		//启动连接池
		try {
			// A pool start failure becomes a ServletException, so the servlet never enters
			// service.
			Configurator.getDbUtil().start();
		} catch (Exception e) {
			logger.error("连接池启动发生异常",e);
			throw new ServletException(e);
		}
		dbAliases = Configurator.getDbUtil().getDbAliases();
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("Datasource alias：").append(Arrays.toString(dbAliases)).toString());
		}
		
		// Runs after the pool has started, because it borrows connections for the permission
		// class.
		initPermissionService();
		
		final Class systemService = config.getSystemService();
		if(systemService != null){//初始化系统服务实例
			// The system service is created off the init thread, so startup does not wait for it.
			// Errors are only logged, which leaves systemServiceInstance null.
			final Thread systemServiceInitThread = new Thread(){
				public void run(){
					if(logger.isInfoEnabled()){
						logger.info(new StringBuilder("Instantiate SystemService").append(systemService.getName()).toString());
					}
					try {
						systemServiceInstance = systemService.newInstance();
					} catch (Exception e) {
						logger.error("系统服务初始化异常",e);
					}
				}
			};
			systemServiceInitThread.start();
		}
		
		//在Context中加入框架配置参数对象
		this.getServletContext().setAttribute(Configurator.KEY_CONFIGURATOR, config);
		
		if(logger.isInfoEnabled()){
			logger.info("SLRAD framework started.");
		}
	}
	
	@Override
	public void destroy() {
		if(logger.isInfoEnabled()){
			logger.info("Closing SLRAD framework ...");
		}
		super.destroy();
		// The pool is shut down only when the servlet is destroyed. Connections borrowed by
		// requests have already been closed per request.
		Configurator.getDbUtil().shutdown();
		if(logger.isDebugEnabled()){
			logger.debug("SLRAD framework shutdown.");
		}
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
		if(logger.isInfoEnabled()){
			logger.info(new StringBuilder("Remote IP [")
				.append(req.getRemoteAddr())
				.append("],Request URI [")
				.append(req.getRequestURI())
				.append("]")
				.toString()
			);
		}
		
		if (logger.isWarnEnabled()) {
			logger.warn(new StringBuilder("Redirect HTTP GET Request to login url:")
					.append(config.getLoginUrl())
					.toString()
			);
		}
		// The login URL is resolved against the context path. For example, context "/app" and
		// login "/login.jsp" give "/app/login.jsp".
		response.sendRedirect(contextPath + config.getLoginUrl());
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("Processing HTTP POST Request ...");
		}
		// The encoding is set before any parameter is read, so form values decode with the
		// configured charset.
		req.setCharacterEncoding(config.getDefaultCharset());
		Request request = new Request(req,config.getDefaultCharset());
		// WebContext holds these per-request objects for later calls such as responseJson,
		// getParams and getCurrentUserId.
		WebContext.setServletContext(this.getServletContext());
		WebContext.setRequest(request);
		WebContext.setResponse(response);
		
		String service = request.getParameter(Configurator.KEY_SERVICE);
		// A missing parameter becomes "", so the checks below need only isEmpty and equals and
		// never a null test.
		service = service == null? "" : service.trim();
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("sl.service=").append(service).toString());
		}
		
		String resultView = request.getParameter(Configurator.KEY_RESULT_VIEW);
		resultView = resultView == null? "" : resultView.trim();
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("sl.result_view=").append(resultView).toString());
		}
		
		if(logger.isInfoEnabled()){
			logger.info(new StringBuilder("Remote IP [")
				.append(req.getRemoteAddr())
				.append("],Request URI [")
				.append(req.getRequestURI())
				.append("]")
				.append(service.isEmpty()? "" : new StringBuilder(",Service[").append(service).append("]").toString())
				.append(resultView.isEmpty()? "" :new StringBuilder(",View[").append(resultView).append("]").toString())
				.toString()
			);
		}
		
		if(service.isEmpty() && resultView.isEmpty()){//如果未指定业务处理方法也未指定视图，则认为请求不合法
			String errorMsg = "请求中未指定业务处理方法参数[sl.service]或结果视图参数[sl.result_view]";
			if(logger.isWarnEnabled()){
				logger.warn(errorMsg);
			}
			RespMsg msg = new RespMsg(false,errorMsg);
			WebContext.responseJson(msg);
			return;
		}
		
		if(config.isDevMode()){//开发模式下不停刷新权限
			initPermissionService();
		}
		
		if(DataAccess.getNeedDeleteFiles() != null){//每个请求从空的待删除文件队列开始，回滚的请求所登记的文件不被后续请求删除
			DataAccess.getNeedDeleteFiles().clear();
		}
		
		try {
			// Read by the finally block to choose commit or rollback, and afterwards to decide on
			// file deletion. It starts false, so an exception anywhere rolls back.
			boolean serviceExcuteResult = false;
			ArrayList<Connection> dbconns = new ArrayList<Connection>();
			
			try {
				boolean isPermissionCheckService = false;
				if(service.equals(Configurator.KEY_PERMISSION_SERVICE) || service.equals(Configurator.KEY_PERMISSION_LIST_SERVICE)){//如果请求是获取当前用户有权限的服务，或获取某个用户对应的权限列表
					isPermissionCheckService = true;
				}
				
				// Connections opened for the permission class are added to dbconns here, so the
				// finally block closes them.
				boolean permCheckState = permissionCheck(isPermissionCheckService,service,resultView,dbconns);
				// On false, permissionCheck has already answered with error JSON, a 403 or a login
				// redirect. The flag is still set true, so the permission lookups commit instead
				// of rolling back.
				if(!permCheckState){
					serviceExcuteResult = true;
					return;
				}
				
				// Permission services were fully answered inside permissionCheck and must not go
				// on to invocation.
				if(isPermissionCheckService){
					serviceExcuteResult = true;
					return;
				}
				
				if(!service.isEmpty()){
					ServiceInvoker invoker = null;
					if(
							service.equals(Configurator.KEY_SYSTEM_SERVICE_START) 
							|| service.equals(Configurator.KEY_SYSTEM_SERVICE_STOP)
							|| service.equals(Configurator.KEY_SYSTEM_SERVICE_STATE)
					){
						// The part after the first dot is used as the method name on the system
						// service instance, so a key of the form prefix.method yields "method".
						// Nothing is injected into the system service.
						String method = service.split("\\.")[1];
						invoker = new ServiceInvoker(systemServiceInstance,method);
					} else {
						String packageName = config.getServicePackage();
						// Only whether the parameter is present matters, not its value; its
						// presence switches the lookup to the plugin package.
						if(request.getParameter(Configurator.KEY_PLUGIN_SERVICE) != null){
							packageName = Configurator.PLUGIN_PACKAGE;
						}
						invoker = new ServiceInvoker(packageName,service,true);
						// The injected connections join dbconns before execute, so they are
						// committed or rolled back even if the service throws.
						ArrayList<Connection> list = injectArgumentsToService(invoker);
						dbconns.addAll(list);
					}
					if(logger.isDebugEnabled()){
						logger.debug(new StringBuilder("Excuting ").append(service).toString());
					}
					serviceExcuteResult = invoker.execute();//执行业务方法，并获取业务方法的执行结果
					if(logger.isDebugEnabled()){
						logger.debug(new StringBuilder("Excuted '").append(service).append("' , result is:").append(serviceExcuteResult).toString());
					}
				}
				
				//业务处理完毕后，处理页面跳转或响应返回结果
				String serviceView = (String)request.getAttribute(Configurator.KEY_RESULT_VIEW);
				// A view the service set as a request attribute overrides the sl.result_view
				// parameter.
				resultView = serviceView == null ? resultView : serviceView; 
				String redirect = (String)request.getAttribute(Configurator.KEY_REDIRECT);
				// Redirect wins over forward, and forward wins over a JSON reply.
				if(redirect!=null && !redirect.trim().isEmpty()){
					if(logger.isDebugEnabled()){
						logger.debug(new StringBuilder("Redirect to '").append(redirect).append("'").toString());
					}
					response.sendRedirect(redirect);
				} else if(!resultView.isEmpty()){
					if(logger.isDebugEnabled()){
						logger.debug(new StringBuilder("Forward to '").append(resultView).append("'").toString());
					}
					request.getRequestDispatcher(resultView).forward(request,response);
				} else if(!response.isCommitted()){//业务方法已自行输出响应(如文件下载)时不再输出响应消息
					RespMsg respMsg = (RespMsg)request.getAttribute(Configurator.KEY_RESPMSG);
					if(respMsg == null){//如果业务处理过程中未设置响应的消息对象，则创建一个响应对象
						String msg = serviceExcuteResult ? "操作成功" : "操作失败";
						respMsg = new RespMsg(serviceExcuteResult,msg);
					}
					WebContext.responseJson(respMsg);//输出json格式的响应消息
					if(logger.isDebugEnabled()){
						logger.debug(new StringBuilder("Response RespMsg:").append(respMsg.toJson()).toString());
					}
				}
			} finally {
				closeConnections(dbconns,serviceExcuteResult);
			}
			
			// This runs after the connections were committed. On a false result or a rollback, the
			// queued files are kept, in line with the undone data.
			if(serviceExcuteResult){//删除需要删除的文件
				Set<File> deleteFiles = DataAccess.getNeedDeleteFiles();
				if(deleteFiles != null){
					for(File file : deleteFiles){
						file.delete();
						if(logger.isDebugEnabled()){
							logger.debug(new StringBuilder("Delete file :").append(file.getAbsolutePath()).toString());
						}
					}
				}
			}
		} catch (Exception ex){
			// Any failure is logged and rethrown wrapped. By this point the inner finally has
			// already rolled back and closed the connections.
			logger.error(ex,ex);
			throw new ServletException(ex);
		}
	}
	
	/**
	 * 初始化权限服务
	 */
	private void initPermissionService(){
		// With no permission service configured, nothing is loaded and permissionMapTable keeps
		// its previous value.
		if(config.getPermissionService() != null){
			try {
				ArrayList<Connection> dbconns = new ArrayList<Connection>();
				try{
					Class<? extends UserPermission> userPermissionClass = config.getPermissionService();
					// A new instance is created on every call. Its connections and Params are
					// injected before getPermissionTable, so the table can be read from the
					// database.
					UserPermission permissionInstance = userPermissionClass.newInstance();
					if(logger.isInfoEnabled()){
						logger.info(new StringBuilder("Instantiate PermissionService：").append(userPermissionClass.getName()).toString());
					}
					ServiceInvoker permInvoker = new ServiceInvoker(permissionInstance);
					dbconns = injectArgumentsToService(permInvoker);//注入DBConnection等参数
					if(logger.isDebugEnabled()){
						logger.debug("Loading permission map ...");
					}
					Map<String,String[]> permissionTable = permissionInstance.getPermissionTable();
					if(permissionTable == null){//如果权限映射表为空，则创建权限表对象
						permissionTable = new HashMap<String,String[]>();
					}
					// The field is assigned only after the table is complete, so concurrent
					// requests see either the old table or the new one.
					permissionMapTable = permissionTable;//完整的表才替换，并发的请求不会读到null
					if(logger.isDebugEnabled()){
						for(String serv : permissionMapTable.keySet()){
							logger.debug(serv + Arrays.toString(permissionMapTable.get(serv)));
						}
					}
				} finally {
					// The load is committed and the connections are closed even if
					// getPermissionTable throws.
					closeConnections(dbconns,true);
				}
			} catch (Exception e) {
				logger.error(e,e);
				// Wrapped unchecked. Called from init, this stops startup; in dev mode, it fails
				// the request through doPost's catch.
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * 根据当前用户权限进行权限检查
	 * @param isPermissionCheckService	是否是取权限值的一个特殊服务
	 */
	private boolean permissionCheck(boolean isPermissionCheckService,String service, String view, ArrayList<Connection> conns) throws InstantiationException, IllegalAccessException, NoSuchMethodException, SQLException, ServletException, IOException{
		//判断当前项目的配置是否进行权限检查(NeedLoginFirst=true才进行权限检查)
		if(!config.isNeedLoginFirst()){
			if(service.equals(Configurator.KEY_PERMISSION_SERVICE) || service.equals(Configurator.KEY_PERMISSION_LIST_SERVICE)){
				ArrayList<String> list = new ArrayList<String>();
				list.add(0,"*");
				if(logger.isDebugEnabled()){
					logger.debug("Everyone has all permissions(project is setting as not require login)");
				}
				RespMsg respMsg = new RespMsg();
				respMsg.setDataObject(list);
				WebContext.responseJson(respMsg);
				return true;
			} else {
				if(logger.isDebugEnabled()){
					logger.debug("Don't require login,Ignore the permission check.");
				}
				return true;
			}
		}
		
		boolean checkState = false;
		
		RespMsg resp = new RespMsg();
		
		final String currentUserId = WebContext.getCurrentUserId();//获取当前用户ID
		
		//从权限配置表中查找设置的权限ID
		boolean isFindPermissionId = false;//是否从映射表中查到权限ID

		// Only an anonymous call to a permission service starts out "not found". It then passes
		// only if the service or the view has permission ids mapped.
		if(currentUserId == null && isPermissionCheckService){
			if(logger.isWarnEnabled()){
				logger.warn("No permission,require login first.");
			}
		} else {
			isFindPermissionId = true;
		}
		
		// When service is "" the lookup still runs, but the isEmpty guard below keeps its result
		// from counting.
		String[] servicePids = permissionMapTable.get(service);
		if(!service.isEmpty()){
			if(servicePids != null && servicePids.length > 0){
				isFindPermissionId = true;
			}
			if(logger.isDebugEnabled()){
				logger.debug(new StringBuilder("Finded permissionId '").append(Arrays.toString(servicePids)).append("' of service '").append(service).append("'").toString());
			}
		}
		
		String[] viewPids = permissionMapTable.get(view);
		if(!view.isEmpty()){
			if(viewPids != null && viewPids.length > 0){
				isFindPermissionId = true;
			}
			if(logger.isDebugEnabled()){
				logger.debug(new StringBuilder("Finded permissionId '").append(Arrays.toString(viewPids)).append("' of view '").append(view).append("'").toString());
			}
		}
		
		// For example, an anonymous permission-service call with no mapping ends here with a JSON
		// error carrying loginUrl.
		if(!isFindPermissionId){
			resp.setErrorMessage("当前用户无操作权限，项目配置要求先进行用户登陆！");
			resp.addProperty("loginUrl", contextPath + config.getLoginUrl());
			WebContext.responseJson(resp);
			return false;
		} else {
			Class<? extends UserPermission> userPermissionClass = config.getPermissionService();
			// A new instance is created per request. Its injected connections are appended to
			// conns, so doPost commits and closes them.
			UserPermission permissionInstance = userPermissionClass.newInstance();
			if(logger.isDebugEnabled()){
				logger.debug(new StringBuilder("Instantiate PermissionService：").append(userPermissionClass.getName()).toString());
			}
			ServiceInvoker permInvoker = new ServiceInvoker(permissionInstance);
			ArrayList<Connection> dbconns = injectArgumentsToService(permInvoker);//注入DBConnection等参数
			conns.addAll(dbconns);
			
			//如果是权限服务(获取服务列表或根据用户id查找用户拥有的权限)，则直接查询权限结果，并将结果输出响应
			if(isPermissionCheckService){
				Set<String> permissionList = null;
				if(service.equals(Configurator.KEY_PERMISSION_SERVICE)){//获取服务列表
					String pid = WebContext.getParams().getString(Configurator.KEY_PERMISSION);
					permissionList = permissionInstance.getServiceViewList(currentUserId,pid);
					if(logger.isDebugEnabled()){
						logger.debug(new StringBuilder("Loaded services/views with user '").append(currentUserId).append("' permissionId '").append(pid).append("'\n").append(new Gson().toJson(permissionList)).toString());
					}
				} else if(service.equals(Configurator.KEY_PERMISSION_LIST_SERVICE)){//获取权限列表
					permissionList = permissionInstance.getPermissionList(currentUserId); 
					if(logger.isDebugEnabled()){
						logger.debug(new StringBuilder("Loaded permissions of user '").append(currentUserId).append("':").append(new Gson().toJson(permissionList)).toString());
					}
				}
				resp.setDataObject(permissionList);
				WebContext.responseJson(resp);
				return true;
			}
			
			// An empty service, or one whose ids include "default", needs no check. For example,
			// service ids ["default"] with no view make both flags true.
			boolean serviceExcept = service.isEmpty() || (servicePids != null && Arrays.asList(servicePids).contains("default"));//是否是可以任意访问的资源
			boolean viewExcept = view.isEmpty() || (viewPids != null && Arrays.asList(viewPids).contains("default"));//是否是可以任意访问的资源
			// An anonymous user reaching anything non-exempt is turned away. Requests without a
			// view get JSON with the login URL, and requests with a view get doGet's login
			// redirect.
			if( 
					currentUserId == null 
					&& !(serviceExcept && viewExcept)
			){//当前请求的资源都不能进行权限检查，则请求被重定向到指定的登录页
				if(logger.isWarnEnabled()){
					logger.warn("No permission,require login first.");
				}
				if(view.isEmpty()){//如果没有<sl.result_view>请求的视图参数，直接输入Json格式错误信息和登录url
					resp.setErrorMessage("当前用户无操作权限，项目配置要求先进行用户登陆！");
					resp.addProperty("loginUrl", contextPath + config.getLoginUrl());
					WebContext.responseJson(resp);
					return false;
				} else {
					this.doGet(WebContext.getRequest(), WebContext.getResponse());
					return false;
				}
			} else {
				
				// && binds tighter than ||, so each hasPermission call applies only to a
				// non-exempt resource and uses that resource's ids. Resources that are both exempt
				// skip every hasPermission call.
				if(!serviceExcept && !permissionInstance.hasPermission(currentUserId, servicePids)
					|| !viewExcept && !permissionInstance.hasPermission(currentUserId, viewPids)
				){//当前用户没有指定的权限，直接输出错误信息或返回错误信息的Json响应
					String errorMsg = new StringBuilder("警告 当前用户[").append(currentUserId).append("]没有权限访问[").append(service).append("][").append(view).append("]").toString();
					if(logger.isWarnEnabled()){
						logger.warn(errorMsg);
					}
					if(!view.isEmpty()){
						// Requests with a view get an HTTP 403 error page, while service-only
						// requests get JSON that includes the login URL.
						WebContext.getResponse().sendError(HttpServletResponse.SC_FORBIDDEN,errorMsg);
						return false;
					} else {
						resp.setErrorMessage(errorMsg);
						resp.addProperty("loginUrl", contextPath + config.getLoginUrl());
						WebContext.responseJson(resp);
						return false;
					}
				} else {
					checkState = true;
					if(logger.isDebugEnabled()){
						logger.debug("Permission checking succeed.");
					}
				}
			}
		}
		return checkState;
	}
	
	/**
	 * 向框架提交事务和关闭连接
	 */
	private void closeConnections(ArrayList<Connection> conns,boolean serviceExcuteResult){
		if(conns != null && conns.size()>=0){
			for(Connection conn : conns){
				try {
					if(conn != null){//向框架提交事务
						String id = Configurator.getDbUtil().getConnectionId(conn);
						// Commit happens only on success with auto-commit off. On failure the
						// connection is rolled back whatever its auto-commit setting.
						if(serviceExcuteResult && !conn.getAutoCommit()){//如果业务方法执行成功则提交事务，反之回滚
							if(logger.isDebugEnabled()){
								logger.debug(new StringBuilder("Commit connectin[").append(id).append("] transaction.").toString());
							}
							conn.commit();
						} else if(!serviceExcuteResult){
							if(logger.isDebugEnabled()){
								logger.debug(new StringBuilder("Rollback connectin[").append(id).append("] transaction.").toString());
							}
							conn.rollback();
						}
						if(logger.isDebugEnabled()){
							logger.debug(new StringBuilder("Close [").append(id).append("] DbConnection ...").toString());
						}
						// Closing every connection on both paths keeps the connections of one
						// request from being reused by another.
						conn.close();//关闭连接
					}
				}catch (Exception e) {
					logger.error(e,e);
					try {//提交或回滚失败时连接仍需归还连接池
						if(conn != null && !conn.isClosed()) conn.close();
					} catch (SQLException ce) {
						logger.error(ce,ce);
					}
				}
			}
		}
	}
	
	/**
	 * 向业务方法中注入参数
	 * @return ArrayList<Connection>
	 */
	private ArrayList<Connection> injectArgumentsToService(ServiceInvoker invoker) throws SQLException{
		// The invoker picks, from the pool aliases, which connections it needs. Each one is taken
		// from the pool, switched to manual commit and set into the invoker field named by its
		// alias.
		ArrayList<Connection> dbconns = new ArrayList<Connection>();
		//注入DBConnection
		String[] needInjects = invoker.getInjectConnections(dbAliases);
		for(int i=0;i<needInjects.length;i++){
			String alias = needInjects[i];
			if(logger.isDebugEnabled()){
				logger.debug(new StringBuilder("Get DbConnection[").append(alias).append("] from pool").toString());
			}
			Connection conn = Configurator.getDbUtil().getConnection(alias);//根据数据源连接ALIAS从连接池获得数据库连接
			dbconns.add(conn);
			//开启事务
			if(logger.isDebugEnabled()){
				logger.debug(new StringBuilder("Starting [").append(alias).append("] transaction ").toString());
			}
			// Auto-commit is turned off so that closeConnections can commit or roll back the whole
			// request as one unit.
			conn.setAutoCommit(false);
			if(logger.isDebugEnabled()){
				logger.debug("Injecting Connection ...");
			}
			invoker.injectFieldValue(alias,Connection.class,conn);//注入数据库连接
		}
		//注入Params
		if(logger.isDebugEnabled()){
			logger.debug("Injecting Params ...");
		}
		// The request Params from WebContext go into the field named "params", after the
		// connections have been set.
		invoker.injectFieldValue("params",Params.class,WebContext.getParams());
		return dbconns;
	}
}
