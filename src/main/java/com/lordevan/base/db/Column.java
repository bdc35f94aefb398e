/*
 * Plain holder for one table column's attributes, filled through its setters and read back through
 * its getters; no setter checks or converts its value, so unset ints stay 0, the boolean stays
 * false and the strings stay null.
 */
package com.lordevan.base.db;

/**
 * 数据表字段，由PgUtil.getTable的查询结果填充
 */
public class Column {

	private int attnum;

	private String field;

	/**
	 * Holds the type name as the query gives it, for example int8 or varchar in the tests.
	 */
	private String type;

	private int length;

	private int lengthvar;

	private boolean notnull;

	private String comment;

	public int getAttnum() {
		return attnum;
	}

	public void setAttnum(int attnum) {
		this.attnum = attnum;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getLengthvar() {
		return lengthvar;
	}

	public void setLengthvar(int lengthvar) {
		this.lengthvar = lengthvar;
	}

	public boolean isNotnull() {
		return notnull;
	}

	public void setNotnull(boolean notnull) {
		this.notnull = notnull;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
