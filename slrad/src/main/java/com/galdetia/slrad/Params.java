package com.galdetia.slrad;

import com.galdetia.slrad.data.IgnoreCaseHashMap;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtilsBean;
import org.apache.commons.fileupload.FileItem;

/**********************************************
 * Model-Layer use HashMap&lt;String,Object[]&gt;
 * to save Request or Cookie parameters.
 * <pre><br>发送请求参数集，Model层使用以Request或Cookie的参数构造这个映射表<br>
 * </pre>
 **********************************************/
@SuppressWarnings({"unchecked","serial"})
public class Params {
	/** 保存参数的映射数组 **/
	private Map<String,Object[]> paramMap = new IgnoreCaseHashMap();
	/** 转换工具 **/
	private static ConvertUtilsBean cvt = new ConvertUtilsBean();
	
	/**********
	 * Blank Constructor --> empty Params
	 * <pre>空参数构造函数<br></pre>
	 **********/
	public Params() {}
	
	/**********
	 * 通过参数映射表构造这个参数集
	 * @param params 通过映射Map式的参数
	 **********/
	public Params(Map<String,Object[]> params) {
		if (params != null) {
			this.paramMap.putAll(params);
		}
	}
		
	/**********
	 * 返回全部保存的参数列表
	 * <pre>return params Map</pre>
	 * @return Map&lt;String,Object[]&gt; 保存这个Model对象全部的参数数组
	 **********/
	public Map<String,Object[]> getParamMap() {
		// Returns the live map, so changes made through it change this Params.
		return this.paramMap;
	}
	
	/**********
	 * Model的全部参数输出为Servlet参数集
	 * @return Map&lt;String,String[]&gt; - Servlet参数集
	 **********/
	public Map<String,String[]> getParameterMap() {
		Map<String,String[]> tmp = new HashMap<String,String[]>();
		Iterator<String> keys = this.getParamNames();
		while (keys.hasNext()) {
			String key = keys.next();
			// A key whose array is empty maps to null here, because getStringValues returns null
			// for an empty array.
			tmp.put(key,getStringValues(key));
		}
		return tmp;
	}
	
	
	/**********
	 * 输出参数名称队列
	 * @return Iterator&lt;String&gt; - 名称队列
	 **********/
	public Iterator<String> getParamNames() {
		return this.paramMap.keySet().iterator();
	}
	
	
	/**********
	 * 输出上传文件参数名称的队列
	 * @return Iterator&lt;String&gt; - 上传文件参数名队列
	 **********/
	public Iterator<String> getFileParamNames() {
		Map<String,FileItem[]> fileMap = new HashMap<String,FileItem[]>();
		Iterator<String> allParamNames = this.getParamNames();
		while (allParamNames.hasNext()) {
			String name = allParamNames.next();
			Object[] values = this.getValues(name);
			// Listed when every value is a FileItem, whatever the array's runtime type; Request
			// stores a multipart request's values in an Object[].
			if (isFileValues(values)) {
				fileMap.put(name,this.getFileValues(name));
			}
		}
		return fileMap.keySet().iterator();
	}
	
	
	/** 参数值是否全部为上传文件 **/
	private static boolean isFileValues(Object[] values) {
		if (values == null || values.length < 1)
			return false;
		for (Object obj : values) {
			if (!(obj instanceof FileItem))
				return false;
		}
		return true;
	}
	
	
	/**********
	 * 指定名称是否存在这个参数
	 * @param name 参数
	 * @return boolean - 是否存在这个参数
	 **********/
	public boolean hasParameter(String name) {
		boolean flag = false;
		if ( paramMap != null && paramMap.containsKey(name) )
			flag = true;
		return flag;
	}
	
	/**********
	 * 判断给定的参数名是否为空或空白
	 * @param name 参数名
	 * @return boolean - 为空或空白则为真
	 **********/
	public boolean isBlankOrNull(String name) {
		// Uploads count as blank when their sizes add up to 0. Other values count as blank when
		// their string forms add up to 0 characters, nulls skipped. For example {"", null} is
		// blank, but {" "} is not, because its length is 1.
		if (!this.hasParameter(name))
			return true;
		Object[] values = this.getValues(name);
		if (values == null || values.length < 1)
			return true;
		if (isFileValues(values)) {
			long size = 0L;
			FileItem[] items = this.getFileValues(name);
			for (FileItem item : items) {
				size += item.getSize();
			}
			if (size < 1) {
				return true;
			} else {
				return false;
			}
		} else {
			long size = 0L;
			for (Object obj : values) {
				if (obj != null) {
					size += String.valueOf(obj).length();
				}
			}
			if (size < 1) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**********
	 * 返回这个参数的数组长度
	 * @param name 要检查的数组参数名
	 * @return int 数组长度
	 **********/
	public int length(String name) {
		Object[] vals = this.getValues(name);
		return vals == null ? 0 : vals.length;
	}
	
	
	/**********
	 * Given a parameter pairs
	 * @param name Parameter Name
	 * @param objs Parameter Object Values
	 **********/
	public void set(String name, Object[] objs) {
		this.paramMap.put(name, objs);
	}
	
	
	/**********
	 * 设置给定名称的参数的值
	 * @param name 参数名
	 * @param obj 参数值
	 **********/
	public void set(String name, Object obj) {
		Object[] values = new Object[1];
		values[0] = obj;
		this.paramMap.put(name, values);
	}
	
	
	/**********
	 * 给定的参数如果是空,设置null
	 * @param name 参数名
	 **********/
	public void setBlankToNull(String name) {
		if ( isBlankOrNull(name) ) {
			// This stores the one-element array {null} rather than removing the key. hasParameter
			// stays true and length returns 1.
			this.set(name, null);
		}
	}
	
	
	/**********
	 * 添加参数到已有的数组中
	 * @param name 要添加的参数名称
	 * @param obj 要添加的参数值
	 **********/
	public void add(String name, Object obj) {
		Object[] values = this.paramMap.get(name);
		if (values == null) {
			values = new Object[1];
		} else {
			// Copied into an Object[], so any value can be added whatever the runtime type of the
			// stored array (a String[] from the servlet, a FileItem[]).
			values = Arrays.copyOf(values, values.length+1, Object[].class);
		}
		values[values.length-1] = obj;
		this.paramMap.put(name, values);
	}
	
	
	/**********
	 * Add a Map&lt;String,Object&gt; to Params
	 * @param params Parameter Map&lt;String,Object&gt;
	 **********/
	public void addAll(Map<String,Object> params) {
		if (params == null) {
			return;
		}
		for (String key : params.keySet()) {
			// Each value is appended to any existing array for that key. Existing values are kept,
			// not replaced.
			this.add(key, params.get(key));
		}
	}
	
	
	/**********
	 * 更换参数名称
	 * @param name 已有的参数名称
	 * @param newName 新的参数名称
	 **********/
	public void rename(String name, String newName) {
		// All values move. An absent name changes nothing, and equal names keep the value.
		Object[] values = this.getValues(name);
		this.remove(name);
		if (values != null) this.set(newName, values);
	}
	
	
	/**********
	 * 复制参数到新的参数名称
	 * @param name 已有的参数名
	 * @param newName 新的参数名
	 **********/
	public void copy(String name, String newName) {
		// Copies only the first value, as a new one-element array.
		this.set(newName, this.get(name));
	}
	
	
	/**********
	 * 移除这个参数
	 * @param name 参数的名称
	 **********/
	public void remove(String name) {
		this.paramMap.remove(name);
	}
	
	/**********
	 * 清空全部参数
	 **********/
	public void clear() {
		this.paramMap.clear();
	}
	
	/**********
	 * 返回指定名称第一个参数值,对于String[]或上传文件也可以用
	 * @param name 参数名称
	 * @return Object - 参数值
	 **********/
	public Object get(String name) {
		Object value = null;
		Object[] objects = this.getValues(name);
		if (objects != null && objects.length > 0) {
			value = objects[0];
		}
		return value;
	}
	
	/**********
	 * 返回多个参数的值的数组
	 * @param name 参数名称
	 * @return Object[] - 参数值数组
	 **********/
	public Object[] getValues(String name) {
		return this.paramMap.get(name);
	}
	
	/**********
	 * 返回指定名称的String类型的参数值
	 * @param name 参数名称
	 * @return String 字符串类型参数
	 **********/
	public String getString(String name) {
		String value = null;
		Object obj = this.get(name);
		if (obj != null) {
			// The single-argument convert returns a String.
			value = cvt.convert(obj);
		}
		return value;
	}
	
	
	/**********
	 * 返回指定名称的多个字符串类型的参数值
	 * @param name 参数名称
	 * @return String[] 多个字符串类型的参数值
	 **********/
	public String[] getStringValues(String name) {
		String[] values = null;
		Object[] objs = this.getValues(name);
		if (objs != null && objs.length > 0) {
			values = new String[objs.length];
			for (int i=0; i < objs.length; i++) {
				values[i] = cvt.convert(objs[i]);
			}
			return values;
		}
		return values;
	}
	
	
	/**********
	 * 用给定的名称返回整数类型的参数
	 * @param name 参数名称
	 * @return int 整数类型参数,默认是Integer.MIN_VALUE
	 **********/
	public int getInt(String name) {
		// Integer.MIN_VALUE is returned when the key is absent or its first value is null.
		Integer value = Integer.MIN_VALUE;
		Object obj = this.get(name);
		if (obj != null) {
			value = (Integer)cvt.convert(obj, Integer.class);
		}
		return value;
	}
	
	
	/**********
	 * 用给定的名称返回多个整数类型参数
	 * @param name 参数名称
	 * @return int[] 多个整数类型参数值
	 **********/
	public int[] getIntValues(String name) {
		int[] values = null;
		Object[] objs = this.getValues(name);
		if (objs != null && objs.length > 0) {
			values = new int[objs.length];
			for (int i=0; i < objs.length; i++) {
				values[i] = (Integer)cvt.convert(objs[i],Integer.class);
			}
			return values;
		}
		return values;
	}
	
	/**********
	 * 用给定的名称返回长整数参数类型
	 * @param name 参数名称
	 * @return long 长整数参数值,默认是Long.MIN_VALUE
	 **********/
	public long getLong(String name) {
		Long value = Long.MIN_VALUE;
		Object obj = this.get(name);
		if (obj != null) {
			value = (Long)cvt.convert(obj, Long.class);
		}
		return value;
	}
	
	
	/**********
	 * 用给定的名称返回多个长整数参数类型
	 * @param name 参数名称
	 * @return long[] 多个长整数参数类型
	 **********/
	public long[] getLongValues(String name) {
		long[] values = null;
		Object[] objs = this.getValues(name);
		if (objs != null && objs.length > 0) {
			values = new long[objs.length];
			for (int i=0; i < objs.length; i++) {
				values[i] = (Long)cvt.convert(objs[i],Long.class);
			}
			return values;
		}
		return values;
	}
	
	/**********
	 * 用给定的名称返回浮点数参数类型
	 * @param name 参数名称
	 * @return double 浮点数参数值，默认是Double.MIN_VALUE
	 **********/
	public double getDouble(String name) {
		// Double.MIN_VALUE is the smallest positive double, about 4.9e-324, not a negative number.
		// Callers must test for this exact constant.
		Double value = Double.MIN_VALUE;
		Object obj = this.get(name);
		if (obj != null) {
			value = (Double)cvt.convert(obj, Double.class);
		}
		return value;
	}
	
	/**********
	 * 用给定的名称返回多个浮点数参数
	 * @param name 参数名称
	 * @return double[] 多个浮点数参数值
	 **********/
	public double[] getDoubleValues(String name) {
		double[] values = null;
		Object[] objs = this.getValues(name);
		if (objs != null && objs.length > 0) {
			values = new double[objs.length];
			for (int i=0; i < objs.length; i++) {
				values[i] = (Double)cvt.convert(objs[i],Double.class);
			}
			return values;
		}
		return values;
	}
	
	
	/**********
	 * 用给定的名称返回日期类型参数
	 * @param name 参数名称
	 * @return Date 日期类型参数
	 **********/
	public Date getDate(String name) {
		Date value = null;
		Object obj = this.get(name);
		if (obj != null) {
			value = (Date)cvt.convert(obj, Date.class);
		}
		return value;
	}
	
	/**********
	 * 用给定的名称返回时间类型参数值
	 * @param name 参数名称
	 * @return Time 时间类型参数值
	 **********/
	public Time getTime(String name) {
		Time value = null;
		Object obj = this.get(name);
		if (obj != null) {
			value = (Time)cvt.convert(obj, Time.class);
		}
		return value;
	}
	
	/**********
	 * 用给定的名称返回时间戳类型的参数值
	 * @param name 参数名称
	 * @return Timestamp 时间戳参数
	 **********/
	public Timestamp getTimestamp(String name) {
		Timestamp value = null;
		Object obj = this.get(name);
		if (obj != null) {
			value = (Timestamp)cvt.convert(obj, Timestamp.class);
		}
		return value;
	}
	
	
	/**********
	 * 用给定的名称返回上传的文件
	 * @param name 参数名称
	 * @return FileItem 上传的文件
	 **********/
	public FileItem getFile(String name) {
		FileItem file = null;
		Object obj = this.get(name);
		if (obj != null) {
			// Throws ClassCastException when the first value is not a FileItem.
			file = (FileItem)obj;
		}
		return file;
	}
	
	/**********
	 * 用给定的上传文件参数名称返回多个上传文件
	 * @param name 参数名称
	 * @return FileItem[] 上传的文件
	 **********/
	public FileItem[] getFileValues(String name) {
		FileItem[] values = null;
		Object[] objs = this.getValues(name);
		if (objs != null && objs.length > 0) {
			values = new FileItem[objs.length];
			for (int i=0; i < objs.length; i++) {
				values[i] = (FileItem)objs[i];
			}
			return values;
		}
		return values;
	}
	
	
	
	/**********
	 * Cast a exists parameter to a other type
	 * @param name Exists Parameter name
	 * @param clazz Parameter type
	 **********/
	public void typeCast(String name, Class<?> clazz) {
		Object[] values = this.getValues(name);
		if (values == null || values.length < 1) 
			return;
		Object[] objs = new Object[values.length];
		for (int i=0; i < values.length; i++) {
			objs[i] = cvt.convert(values[i], clazz);
		}
		// The converted values are stored as an Object[]. After a cast, getFileParamNames no
		// longer lists this key.
		this.set(name, objs);
	}
}
