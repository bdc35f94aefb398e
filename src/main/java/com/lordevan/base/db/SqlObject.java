/*
 * Holds a table name, a JSON record and the operating user, and prepares that record for SqlUtil,
 * to which toSql and toSqls delegate. getJsonObject parses json once and caches it, picks insert
 * or update from the id unless setOpType already chose, stamps the audit columns the table has,
 * and keeps only fields found in the table metadata from PgUtil. setFkVal and setFkVals rewrite
 * the json string, so they must run before the first getJsonObject call, which caches the parsed
 * form.
 */
package com.lordevan.base.db;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.scp.util.StrUtils;

import java.math.BigDecimal;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;

public class SqlObject {
	
	private String tableName;
	
	private String json;
	
	private String opUser;
	
	private String opType;
	
	private JsonObject jsonObject;
	
	public SqlObject(String tableName, String json, String opUser) {
		this.tableName = tableName;
		this.json = json;
		this.opUser = opUser;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	public String getOpUser() {
		return opUser;
	}

	public void setOpUser(String opUser) {
		this.opUser = opUser;
	}
	
	/**
	 * 获取sql
	 * @return
	 */
	public String toSql(){
		return SqlUtil.build(this);
	}
	
	/**
	 * 获取sql数组
	 * @return
	 */
	public String toSqls(){
		return SqlUtil.builds(this);
	}
	
	/**
	 * 添加外键值
	 * @param fk
	 * @param val
	 */
	public void setFkVal(String fk, String val){
		// Expects json to hold a single object; the value is added as a string and replaces any
		// field of that name.
		JsonParser parser = new JsonParser();
		JsonObject obj = (JsonObject) parser.parse(this.json);
		obj.addProperty(fk, val);
		this.json = obj.toString();
	}

	/**
	 * 添加外键值（json数组对象）
	 * @param fk
	 * @param val
	 */
	public void setFkVals(String fk, String val){
		JsonParser parser = new JsonParser();
		// Expects json to be an array of objects; every element gets the same foreign-key value.
		JsonArray array = (JsonArray) parser.parse(this.json);
		
		for (int i = 0; i < array.size(); i++) {
			JsonObject obj = (JsonObject) array.get(i);
			obj.addProperty(fk, val);
		}
		
		this.json = array.toString();
	}
	

	public JsonObject getJsonObject() {
		if (jsonObject == null) {
			JsonParser parser = new JsonParser();
			this.jsonObject = (JsonObject) parser.parse(this.json);
		}
		
		// Column metadata is queried from the database on every call.
		Table table = PgUtil.getTable(this.tableName);
		
		//判断id值是否为空，为空则转换为getid()
		BigDecimal id = BigDecimal.ZERO;
		// A missing, JSON null or empty id counts as zero, for example {"id":""}.
		if (jsonObject.get("id") == null || jsonObject.get("id").isJsonNull() || "".equals(jsonObject.get("id").getAsString())) {
			id = BigDecimal.ZERO;
		} else {
			id = jsonObject.get("id").getAsBigDecimal();
		}
		
		//自动确定操作类型，如果已经设置则不必修改
		if (StrUtils.isNull(opType)) {
			if (id.compareTo(BigDecimal.ZERO) <= 0) {//当前操作为新增操作
				this.opType = "I";
				jsonObject.addProperty("id", "getid()");
			} else {
				this.opType = "U";
			}
		}
		
		//添加辅助字段值
		Format dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		// Audit fields are added only when the table has those columns.
		if ("I".equals(opType)) {
			if (table.existColumn("inputer")) {
				jsonObject.addProperty("inputer", opUser);
			}
			
			if (table.existColumn("inputtime")) {
				jsonObject.addProperty("inputtime",
						dateFormat.format(Calendar.getInstance().getTime()));
			}
		} else if ("U".equals(opType)){
			if (table.existColumn("updater")) {
				jsonObject.addProperty("updater", opUser);
			}
			
			if (table.existColumn("updatetime")) {
				jsonObject.addProperty("updatetime",
						dateFormat.format(Calendar.getInstance().getTime()));
			}
		}
		
		/**
		 * 遍历jsonObject
		 * 如果数据库中不存在该字段就删除
		 * 如果数据库字段为数字或日期类型且值为空字符串就转换为null
		 */
		JsonObject newJsonObject = new JsonObject();
		try {
			for (Map.Entry<String, JsonElement> entry : this.jsonObject.entrySet()) {
				// Keys are lowercased for the metadata lookup and for null or text values; other
				// values keep their original key.
				String key = entry.getKey().toLowerCase();
				JsonElement value = entry.getValue();
				/*
				 * 核心段落：在数据库结构中找不到该字段，就剔除
				 */
				Column column = table.getColumn(key);
				// Fields with no matching column are left out of the result.
				if (column == null) {
					newJsonObject.remove(key);
					continue;
				}
				
				String type = column.getType();
				if (type.startsWith("int") || type.startsWith("float") || type.startsWith("numeric")) {
					// For numeric and time columns an empty string becomes JSON null, since Gson
					// stores a null element as JsonNull.
					if (value.isJsonNull() || value.getAsString().equals("")) {
						newJsonObject.add(key, null);
					} else {
						newJsonObject.add(entry.getKey(), entry.getValue());
					}					
				} else if (type.startsWith("timestamp") || type.startsWith("date") || type.startsWith("time")) {
					if (value.isJsonNull() || value.getAsString().equals("")) {
						newJsonObject.add(key, null);
					} else {
						newJsonObject.add(entry.getKey(), entry.getValue());
					}
				} else if (type.startsWith("text") || type.startsWith("varchar") || type.startsWith("char")) {
					if (value.isJsonNull()) {
						newJsonObject.add(key, null);
					} else {
						//单引号由SqlUtil.parseSQL转义
						String v = value.getAsString();
						// Java escape sequences in the text are turned back into characters, so a
						// backslash followed by n becomes a newline.
						v = StringEscapeUtils.unescapeJava(v);
						
						newJsonObject.remove(key);
						newJsonObject.addProperty(key, v);
					}
					
					
				} else {
					newJsonObject.add(entry.getKey(), entry.getValue());
				}
			}
		} catch (Exception e) {
			// A value that cannot be read as a string, such as a nested object in a numeric or
			// text column, surfaces here as IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
		
		// The filtered object replaces the cache, so later calls start from it.
		this.jsonObject = newJsonObject;
		
		return this.jsonObject;
	}
	
	public String getOpType() {
		return opType;
	}

	public void setOpType(String opType) {
		this.opType = opType;
	}
	
}
