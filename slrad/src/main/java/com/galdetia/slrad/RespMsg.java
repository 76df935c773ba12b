/*
 * Response envelope of a service call, turned into JSON whole by Gson in toJson. Gson leaves out
 * null fields by default, so an unset message, data, dataTable or dataOption is absent from the
 * output, while properties is always present. success starts as true, so a bare RespMsg is a
 * success.
 */
package com.galdetia.slrad;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**********************************************
 * 服务响应消息.
 * 由WebContext.responseJson以JSON格式输出
 **********************************************/
public class RespMsg {
	/** 是否成功 **/
	private boolean success = true;
	/** 消息 **/
	private String message;
	/** 数据对象 **/
	private Object data;
	/** HTML表格行 **/
	private String dataTable;
	/** HTML选项 **/
	private String dataOption;
	/** 附加属性 **/
	private Map<String,Object> properties = new LinkedHashMap<String,Object>();

	public RespMsg() {}

	public RespMsg(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**********
	 * 设置为失败消息
	 * @param message 错误消息
	 **********/
	public void setErrorMessage(String message) {
		this.success = false;
		this.message = message;
	}

	public void setDataObject(Object data) {
		this.data = data;
	}

	public void setDataTable(String dataTable) {
		this.dataTable = dataTable;
	}

	public void setDataOption(String dataOption) {
		this.dataOption = dataOption;
	}

	/**********
	 * 以字段名到值的映射列表作为数据对象
	 * @param fields 字段名
	 * @param rows 行数据
	 **********/
	public void setDataList(String[] fields, ArrayList<Object[]> rows) {
		ArrayList<Map<String,String>> list = new ArrayList<Map<String,String>>();
		for (Object[] row : rows) {
			Map<String,String> map = new HashMap<String,String>();
			for (int i = 0; i < row.length; i++) {
				// fields[i] pairs with row[i], so fields needs at least as many names as the row
				// has values; String.valueOf turns a null value into "null".
				map.put(fields[i], String.valueOf(row[i]));
			}
			list.add(map);
		}
		this.data = list;
	}

	public void addProperty(String name, Object value) {
		properties.put(name, value);
	}

	public String toJson() {
		// The field names become the JSON keys, such as data, dataOption and properties, which the
		// tests read back.
		return new Gson().toJson(this);
	}
}
