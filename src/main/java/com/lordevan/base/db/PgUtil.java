/*
 * Loads a table's columns from the PostgreSQL catalogs, one row per column with name, type name,
 * length, type modifier, not-null flag and comment, ordered by position, then maps the JSON array
 * onto Column objects for a Table.
 */
package com.lordevan.base.db;

import java.util.List;

import net.sf.json.JSONArray;

public class PgUtil {

	public static Table getTable(String tableName) {
		// 表名中的单引号需转义
		String safeTableName = tableName == null ? null : tableName.replace("'", "''");
		StringBuffer sb = new StringBuffer();
		sb.append("\nSELECT \n");
		sb.append("a.attnum, \n");
		sb.append("a.attname AS field, \n");
		sb.append("t.typname AS type, \n");
		sb.append("a.attlen AS length, \n");
		sb.append("a.atttypmod AS lengthvar, \n");
		sb.append("a.attnotnull AS notnull, \n");
		sb.append("b.description AS comment \n");
		sb.append("FROM pg_class c,pg_attribute a LEFT OUTER JOIN pg_description b ON (a.attrelid=b.objoid AND a.attnum = b.objsubid), pg_type t \n");
		sb.append("WHERE c.relname = '" + safeTableName + "' ");		
		// Positive attnum excludes system columns; the outer join keeps columns that have no
		// comment.
		sb.append("\n\tand a.attnum > 0 ");
		sb.append("\n\tand a.attrelid = c.oid ");
		sb.append("\n\tand a.atttypid = t.oid ");
		sb.append("\nORDER BY a.attnum");
		String jsonStr = DaoUtil.queryForJsonArray(sb.toString());
		List<Column> list = (List<Column>) JSONArray.toCollection(JSONArray.fromObject(jsonStr), Column.class);
		return new Table(tableName, list);
	}

	/**
	 * Prints the sys_user table's metadata as a manual check.
	 */
	public static void main(String[] args) {
		Table table = PgUtil.getTable("sys_user");
		System.out.println(table);
	}

}
