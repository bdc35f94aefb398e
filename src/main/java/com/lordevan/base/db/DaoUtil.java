/*
 * Runs SQL against PostgreSQL through the daoIbatisTemplate bean, fetched from Spring on each
 * call. The query methods wrap the caller's SQL as a subquery T, let the database build JSON with
 * row_to_json or array_to_json, and read it back from one column named json. The plural-named pair
 * report through a BaseView envelope; the deprecated pair return raw JSON and build a
 * success/message map only on exceptions. The rest fetch ids from database functions, assemble
 * generated SQL, or read a statement's text from the iBatis mapping.
 */
package com.lordevan.base.db;

import com.ibatis.sqlmap.engine.impl.ExtendedSqlMapClient;
import com.ibatis.sqlmap.engine.mapping.sql.Sql;
import com.ibatis.sqlmap.engine.mapping.statement.MappedStatement;
import com.scp.dao.DaoIbatisTemplate;
import com.scp.exception.MoreThanOneRowException;
import com.scp.exception.NoRowException;
import com.scp.util.ReflectUtils;
import com.scp.util.StrUtils;
import com.lordevan.base.utils.AppUtil;
import com.lordevan.base.web.BaseView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DaoUtil {
	/**
	 * Returns the single row of sql as a JSON object inside the BaseView result; sql sits in
	 * parentheses as a subquery, so it must be one SELECT with no trailing semicolon.
	 */
	public static String queryForJsons(String sql) {
		
		BaseView view = new BaseView();
		
		try{
			DaoIbatisTemplate daoIbatisTemplate = (DaoIbatisTemplate) AppUtil.getBeanFromSpringIoc("daoIbatisTemplate");
			
			Map<String, String> result = daoIbatisTemplate.queryWithUserDefineSql4OnwRow("SELECT row_to_json(T) AS json FROM ("+sql+") AS T");
			
			// A missing or null json column yields the NoData message without setting success.
			if(result!=null&&result.containsKey("json")&&result.get("json")!=null){
				view.setSuccess(true);
				view.setData(StrUtils.getMapVal(result, "json"));
			}else{
				view.setMessage("NoData");
			}
		}catch(NoRowException e){
			// The two row-count exceptions are caught ahead of the general handler so each keeps
			// its own message.
			view.setMessage("NoRow");
		}catch(MoreThanOneRowException e){
			view.setMessage("MoreThanOneRow");
		}catch(Exception e){
			view.setMessage("Error");
			e.printStackTrace();
		}
		
		return view.getRet();
	}
	
	/**
	 * Returns all rows of sql as one JSON array; an aggregate without GROUP BY yields exactly one
	 * row, so this shape suits the one-row call even when sql returns many rows.
	 */
	public static String queryForJsonArrays(String sql) {
		
		BaseView view = new BaseView();
		
		try{
			DaoIbatisTemplate daoIbatisTemplate = (DaoIbatisTemplate) AppUtil.getBeanFromSpringIoc("daoIbatisTemplate");
			
			Map<String, String> result = daoIbatisTemplate.queryWithUserDefineSql4OnwRow("SELECT array_to_json (ARRAY_AGG(row_to_json(T))) :: TEXT AS json FROM ("+sql+") AS T");
			
			// When sql returns no rows ARRAY_AGG gives NULL, so an empty result reports NoData
			// instead of an empty array.
			if(result!=null&&result.containsKey("json")&&result.get("json")!=null){
				view.setSuccess(true);
				view.setData(result.get("json").toString());
			}else{
				view.setMessage("NoData");
			}
		}catch(NoRowException e){
			view.setMessage("NoRow");
		}catch(MoreThanOneRowException e){
			view.setMessage("MoreThanOneRow");
		}catch(Exception e){
			view.setMessage("Error");
			e.printStackTrace();
		}
		
		return view.getRet();
	}
	
	/**
	 * 获取对象json
	 * 
	 * @param sql
	 * @return String
	 */

	@Deprecated
	public static String queryForJson(String sql) {
		
		// Filled only on an exception; a successful query returns its JSON text directly.
		Map<String, Object> ret = new HashMap<String, Object>();
		
		try{
			DaoIbatisTemplate daoIbatisTemplate = (DaoIbatisTemplate) AppUtil.getBeanFromSpringIoc("daoIbatisTemplate");
			
			Map<String, String> result = daoIbatisTemplate.queryWithUserDefineSql4OnwRow("SELECT row_to_json(T) :: TEXT AS json FROM ("+sql+") AS T");
			
			if(result!=null&&result.containsKey("json")&&result.get("json")!=null)
				return result.get("json").toString();
			else
				return "{}";
		}catch(NoRowException e){
			ret.put("success", false);
			ret.put("message", "NoRow");
		}catch(MoreThanOneRowException e){
			ret.put("success", false);
			ret.put("message", "MoreThanOneRow");
		}catch(Exception e){
			ret.put("success", false);
			ret.put("message", "Error");
			e.printStackTrace();
		}
		
		return AppUtil.map2Json(ret);
	}

	@Deprecated
	public static String queryForJsonArray(String sql) {
		
		Map<String, Object> ret = new HashMap<String, Object>();
		
		try{
			DaoIbatisTemplate daoIbatisTemplate = (DaoIbatisTemplate) AppUtil.getBeanFromSpringIoc("daoIbatisTemplate");
			
			Map<String, String> result = daoIbatisTemplate.queryWithUserDefineSql4OnwRow("SELECT array_to_json (ARRAY_AGG(row_to_json(T))) :: TEXT AS json FROM ("+sql+") AS T");
			
			// An aggregate over zero rows is NULL, so an empty result returns "[]" here.
			if(result!=null&&result.containsKey("json")&&result.get("json")!=null)
				return result.get("json").toString();
			else
				return "[]";
		}catch(NoRowException e){
			ret.put("success", false);
			ret.put("message", "NoRow");
		}catch(MoreThanOneRowException e){
			ret.put("success", false);
			ret.put("message", "MoreThanOneRow");
		}catch(Exception e){
			ret.put("success", false);
			ret.put("message", "Error");
			e.printStackTrace();
		}
		
		// Reached only after an exception, so the printed string is always an error map.
		String jsonStr = AppUtil.map2Json(ret);
		System.out.println("jsonStr................................:" + jsonStr);
		return jsonStr;
	}

	/**
	 * Title:方法功能:plFunction外部函数
	 * @return Long序号
	 */
	public static Long getPkId() {
		// The zero start value is never returned: the id is either read or the failure is rethrown
		// unchecked.
		Long id = 0l;
		try {
			DaoIbatisTemplate daoIbatisTemplate = (DaoIbatisTemplate) AppUtil.getBeanFromSpringIoc("daoIbatisTemplate");
			// Asks the database function getid() for a new id and reads it from the pkid column.
			Map<String, String> result = daoIbatisTemplate.queryWithUserDefineSql4OnwRow("SELECT getid() AS pkid");
			id = Long.valueOf(StrUtils.getMapVal(result, "pkid"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return id;
	}

	/**
	 * 获取临时的 plFunction外部函数
	 * 
	 * @return Long
	 */
	public static Long getPkIdTmp() {
		Long id = 0l;
		try {
			DaoIbatisTemplate daoIbatisTemplate = (DaoIbatisTemplate) AppUtil.getBeanFromSpringIoc("daoIbatisTemplate");
			Map<String, String> result = daoIbatisTemplate.queryWithUserDefineSql4OnwRow("SELECT getid_tmp() AS pkid");
			id = Long.valueOf(StrUtils.getMapVal(result, "pkid"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return id;
	}

	/**
	 * Title:方法功能:plFunction外部函数
	 * @param tableName String表名
	 * @param condition String条件
	 * @return String字符串
	 */
	public static String getTblIns2UpgSql(String tableName, String condition) {
		// 获取表从ins到upd的sql，表名中的单引号需转义
		String safeTableName = tableName == null ? null : tableName.replace("'", "''");
		// Doubling quotes keeps the name inside the SQL string literal, so o'x becomes 'o''x'.
		String sqlRet = "SELECT f_dev_generate_sql_ins2upg('" + safeTableName + "') AS qry;";
		DaoIbatisTemplate daoIbatisTemplate = (DaoIbatisTemplate) AppUtil.getBeanFromSpringIoc("daoIbatisTemplate");
		Map<String, String> result = daoIbatisTemplate.queryWithUserDefineSql4OnwRow(sqlRet);
		// The function's result in column qry is itself a query; condition is appended to its text
		// unchanged, so it must be SQL that can follow that query.
		sqlRet = StrUtils.getMapVal(result, "qry");
		sqlRet += condition;
		List list = daoIbatisTemplate.queryWithUserDefineSql(sqlRet);
		StringBuffer sb = new StringBuffer();
		for (Object map : list) {
			// The iusql value of every returned row is concatenated in order with no separator.
			sb.append(StrUtils.getMapVal((Map<String, String>) map, "iusql"));
		}
		return sb.toString();
	}

	/**
	 * 根据iBatis的Id获取对应的sql语句
	 * 
	 * @param statementId 需要获取sql的 id
	 * @return String
	 */
	public static String getSqlFromIbatis(String statementId) {

		DaoIbatisTemplate daoIbatisTemplate = (DaoIbatisTemplate) AppUtil.getBeanFromSpringIoc("daoIbatisTemplate");

		// The cast requires the configured client to be an ExtendedSqlMapClient to reach its
		// delegate and mapped statements.
		ExtendedSqlMapClient sqlClient = (ExtendedSqlMapClient) daoIbatisTemplate.getSqlMapClientTemplate().getSqlMapClient();

		MappedStatement mappedStatement = sqlClient.getDelegate().getMappedStatement(statementId);

		Sql sql = mappedStatement.getSql();

		String sqlText = "";
		try {
			// The text is read by reflection from a field named sqlStatement of the Sql object;
			// when that field is absent the stack trace is printed and an empty string is
			// returned.
			sqlText = (String) ReflectUtils.getFieldValue("sqlStatement", sql);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		return sqlText;
	}
}
