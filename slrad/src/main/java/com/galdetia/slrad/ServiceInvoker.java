/*
 * Runs a service method on an object by reflection, named either as "ClassName.methodName" inside
 * a package or directly on a given object. Construction loads the class, finds the public service
 * method and its optional before, validate and after hooks by name, and records every public
 * field's name and type in serviceFields. Callers then use getInjectConnections and
 * injectFieldValue to fill matching public fields of the single shared instance before execute
 * runs the hook chain on that same instance. Injection needs the instance to exist already, for
 * example through getServiceInstance; otherwise the failing set is only logged.
 */
package com.galdetia.slrad;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**********************************************
 * 服务调用类.
 * 此类将完成服务程序的调用,并将参数和数据库连接注入到类的Field中
 * 
 * <p/>Methods are called in this order (e.g. for service method "perform"):
 * <br>
 * <br/>1. "beforePerform"   - Optional
 * <br/>2. "validatePerform" - Optional
 * <br/>3. "perform"         - Required
 * <br/>4. "afterPerform"    - Optional
 * 
 **********************************************/
public class ServiceInvoker {
	private static Log logger = LogFactory.getLog(ServiceInvoker.class);
	
	/** 入口点，格式为类名.方法名 **/
	private String service;
	/** 服务所在的包名称 */
	private String packageName;
	/** 服务的类名 **/
	private String clazzName;
	/** 服务的全路径名称 (packageName.clazzName) **/
	private String fullClassName;	
	/** 方法名 **/
	private String methodName;
	/** 方法名-首字母大写 **/
	private String capMethodName;
	
	/** 类的实例对象 */
	private Object serviceObject;
	/** 类的Class对象 **/
	private Class<?> serviceClazz;
	
	private Method validateMethod;
	private Method beforeMethod;
	private Method afterMethod;
	private Method serviceMethod;
	
	/** 类的字段列表 **/
	private Map<String,Class<?>> serviceFields = new HashMap<String,Class<?>>();

	/**********
	 * 构造函数-通过服务所在包名和服务入口点构造
	 * @param packageName 服务所在的包名
	 * @param service 服务入口点
	 * @param inited 是否立即初始化服务对象
	 * @throws ClassNotFoundException 如果服务类不存在
	 * @throws InstantiationException 如果服务类无法实例化
	 * @throws IllegalAccessException 如果服务类无法访问
	 * @throws NoSuchMethodException 如果服务方法不存在
	 **********/
	public ServiceInvoker(String packageName, String service, boolean inited) 
	throws ClassNotFoundException, InstantiationException, 
	IllegalAccessException, NoSuchMethodException {
		this.service = service;
		this.packageName = packageName;		
		// Splits on a literal dot, so "UserService.save" gives ["UserService","save"]; "save" or
		// "a.b.save" give a length other than 2 and are rejected.
		String[] tmp = service.split("\\.");		
		if (tmp.length != 2) {
			throw new ClassNotFoundException("Error Service Style[" 
					+ service + "],Example:ClassName.methodName");
		}		
		clazzName = tmp[0];
		methodName = tmp[1];
		fullClassName = packageName + "." + clazzName;
		// Passing false loads the class without running its static initializers; they run at the
		// first instantiation.
		serviceClazz = Class.forName(fullClassName, false, this.getClass().getClassLoader());
		if(inited) {
			if(logger.isDebugEnabled()) {
				logger.debug("Instantiate '" + fullClassName + "' ...");
			}
			// With inited false the instance is created later, on the first getServiceInstance or
			// execute call.
			serviceObject = serviceClazz.newInstance();
		}		
		scanMethods();
		scanFields();
	}
	
	/**********
	 * 通过Bean对象构造这个调用器
	 * @param object Bean对象实例
	 * @param methodName 方法名
	 * @throws NoSuchMethodException 无法找到指定方法的异常
	 **********/
	public ServiceInvoker(Object object, String methodName) 
	throws NoSuchMethodException {
		this.serviceObject = object;
		this.serviceClazz = object.getClass();
		this.methodName = methodName;		
		this.packageName = object.getClass().getPackage().getName();
		// Here clazzName holds the fully qualified name, unlike the string constructor where it
		// holds only the simple name, so log messages differ between the two.
		this.clazzName = this.fullClassName = object.getClass().getName();
		scanMethods();
		scanFields();		
	}
	
	/**********
	 * 通过Bean对象构造这个调用器
	 * @param object Bean对象实例
	 * @throws NoSuchMethodException 
	 **********/
	public ServiceInvoker(Object object) throws NoSuchMethodException {
		this.serviceObject = object;
		this.serviceClazz = object.getClass();
		this.packageName = object.getClass().getPackage().getName();
		this.clazzName = this.fullClassName = object.getClass().getName();
		// No methods are scanned, so methodName and all four Method fields stay null; execute then
		// invokes nothing and returns true, leaving this invoker useful only for field injection.
		scanFields();		
	}
	
	/**********
	 * 扫描服务类的字段
	 **********/
	private void scanFields() {
		// getFields returns public fields only, inherited ones included; non-public fields can
		// never be injected.
		Field[] fields = serviceClazz.getFields();
		for(Field field : fields) {
			serviceFields.put(field.getName(), field.getType());
		}
	}
	
	/**********
	 * 扫描服务类的方法
	 * @throws NoSuchMethodException 
	 **********/
	private void scanMethods() throws NoSuchMethodException{
		// Builds the hook names, e.g. "perform" becomes "Perform", so the hooks are beforePerform,
		// validatePerform and afterPerform.
		capMethodName = initcap(methodName);
		Method[] methods = serviceClazz.getMethods();
		// Among public methods, inherited ones included, a later overload with the same name
		// replaces an earlier one. Every match is invoked with no arguments, so a method that
		// takes parameters makes invoke throw IllegalArgumentException.
		for(Method method : methods) {
			boolean finded = true;
			if(method.getName().equals("before" + capMethodName)) {
				beforeMethod = method;
			} else if(method.getName().equals("validate" + capMethodName)) {
				validateMethod = method;
			} else if(method.getName().equals("after" + capMethodName)) {
				afterMethod = method;
			} else if(method.getName().equals(methodName)) {
				serviceMethod = method;
			} else {
				finded = false;
			}
			if(finded && logger.isDebugEnabled()) {
				logger.debug("Finded method '" + clazzName + "." + method.getName() + "'");
			}
		}
		// Only the main service method is required; each hook may be absent.
		if(serviceMethod == null) {
			throw new NoSuchMethodException("Can't find Service '" + service + "' !");
		}
	}
	
	/**********
	 * 这个类是否有指定类型和名称的字段?
	 * @param fieldName 字段名称
	 * @param type 字段类型
	 * @return boolean 是否存在这个字段
	 **********/
	private boolean hasField(String fieldName, Class<?> type) {
		boolean has = false;
		// The declared type must equal the given class exactly, so a field declared as Object does
		// not match Connection.
		if(serviceFields.containsKey(fieldName) && serviceFields.get(fieldName).equals(type)) {
			has = true;
		}
		return has;
	}
	
	/**********
	 * 获取服务类的实例
	 * @return Object 服务类实例
	 * @throws InstantiationException	如果实例化类型失败
	 * @throws IllegalAccessException 如果没有访问权限或其它错误
	 **********/
	public Object getServiceInstance() throws InstantiationException, IllegalAccessException {
		if(serviceObject == null) {
			serviceObject = serviceClazz.newInstance();
		}
		return serviceObject;
	}
	
	/**********
	 * 从给定的数据库名列表中判断必须注册的数据库连接
	 * @param dbAliases 数据库名称列表
	 * @return String[] 选中的必须注册的数据库连接名称
	 **********/
	public String[] getInjectConnections(String[] dbAliases) {
		// Sized for the case where every alias matches, then trimmed; e.g. {"main","log","audit"}
		// with public Connection fields main and audit yields {"main","audit"} in input order.
		String[] aliases = new String[dbAliases.length];
		int index = 0;
		for(String alias : dbAliases) {
			if(hasField(alias,Connection.class)) {
				aliases[index++] = alias;
			}
		}
		aliases = Arrays.copyOf(aliases, index);
		return aliases;
	}
	
	/**********
	 * 将值注入类的一个字段
	 * @param fieldName 类字段名
	 * @param type 类字段类型
	 * @param value 字段值
	 **********/
	public void injectFieldValue(String fieldName, Class<?> type, Object value) {
		String classField = clazzName + "." + fieldName; 
		try {
			if(!hasField(fieldName,type)) {				
				if(logger.isDebugEnabled()) {
					logger.debug("Ignore inject,can't find '" 
							+ type.getName() + " " + classField + "'");
				}
				return;
			}
			if(logger.isDebugEnabled()) {
				logger.debug("Inject '"
						+ type.getName() + "' to '" + classField + "'");
			}
			// Any reflection failure here is caught and logged, so the caller gets no exception
			// and cannot tell whether the value was set.
			Field field = serviceClazz.getField(fieldName);
			field.set(serviceObject,value);
		} catch (Exception e) {
			logger.error("Inject '" + classField + "' failed.", e);
		}
	}
	
	
	/**********
	 * 执行服务程序.
	 * 如果服务类的"before"方法返回false则不会进入"validate"方法执行验证.
	 * 如果"validate"方法返回false则不会进入真正的服务方法执行.
	 * @throws IllegalAccessException 服务类不可访问
	 * @throws IllegalArgumentException 参数使用错误
	 * @throws InvocationTargetException 服务对象方法调用异常
	 * @throws InstantiationException 类无法实例化
	 **********/
	public boolean execute() throws IllegalArgumentException, IllegalAccessException, 
			InvocationTargetException, InstantiationException {
		if(serviceObject == null) {
			serviceObject = serviceClazz.newInstance();
		}
		Object result = null;
		// A step stops the chain only when it returns Boolean.FALSE; void methods yield null and
		// any other value counts as success. For example, validatePerform returning false skips
		// perform and afterPerform, and execute returns false.
		if(beforeMethod != null) {
			if(logger.isDebugEnabled()) {
				logger.debug("Execute method '" 
						+ beforeMethod.getName() + "'");
			}
			result = beforeMethod.invoke(serviceObject);
			if(Boolean.FALSE.equals(result)) {
				return false;
			}
		}
		
		if(validateMethod != null) {
			if(logger.isDebugEnabled()) {
				logger.debug("Execute method '" 
						+ validateMethod.getName() + "' ");
			}
			result = validateMethod.invoke(serviceObject);
			if(Boolean.FALSE.equals(result)) {
				return false;
			}
		}
		
		if(serviceMethod != null) {
			if(logger.isDebugEnabled()) {
				logger.debug("Execute method '" 
						+ serviceMethod.getName() + "' ");
			}
			result = serviceMethod.invoke(serviceObject);
			if(Boolean.FALSE.equals(result)) {
				return false;
			}
		}
		
		// Runs only when the service method did not return false.
		if(afterMethod != null) {
			if(logger.isDebugEnabled()) {
				logger.debug("Execute method '" 
						+ afterMethod.getName() + "' ");
			}
			result = afterMethod.invoke(serviceObject);
			if(Boolean.FALSE.equals(result)) {
				return false;
			}
		}
		
		// Reached only when no invoked method returned Boolean.FALSE.
		return true;
	}
	
	/**********
	 * 首字母大写
	 * @param method 字符串
	 * @return 首字母大写字符串
	 **********/
	private String initcap(String method) {
		// Expects a non-empty name; an empty string makes substring(0,1) throw.
		String firstChar = method.substring(0,1);		
		return firstChar.toUpperCase() + method.substring(1);
	}
	
	
	public String getFullClassName() {
		return fullClassName;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getClazzName() {
		return clazzName;
	}

	public String getMethodName() {
		return methodName;
	}
}
