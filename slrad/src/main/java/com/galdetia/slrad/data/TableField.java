/*
 * Column metadata holder. compareTo orders by position, so sorting a list of fields gives the
 * table's column order. isString asks the configured database utility whether the stored type code
 * is a string type.
 */
package com.galdetia.slrad.data;

import com.galdetia.slrad.config.Configurator;

/**
 * @describe 表字段描述,按字段在表中的位置(ORDINAL_POSITION)排序
 */
public class TableField implements Comparable<TableField> {
	private String name;
	private int dataType;
	private String typeName;
	private int size;
	private String remarks;
	private int position;
	private boolean nullAble;
	private boolean key;
	private int keySequence;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public boolean isNullAble() {
		return nullAble;
	}

	public void setNullAble(boolean nullAble) {
		this.nullAble = nullAble;
	}

	public void setKey(boolean key) {
		this.key = key;
	}

	public void setKeySequence(int keySequence) {
		this.keySequence = keySequence;
	}

	/**
	 * @describe 是否为字符型字段
	 */
	public boolean isString() {
		return Configurator.getDbUtil().isStringField(dataType);
	}

	public int compareTo(TableField field) {
		// Position 2 against position 5 gives -3, so the earlier column sorts first; equal
		// positions compare as 0.
		return position - field.position;
	}
}
