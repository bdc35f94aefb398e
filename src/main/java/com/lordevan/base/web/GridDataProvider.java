/*
 * Abstract paging helper for grid data. Subclasses supply getElements and getTotalCount, and
 * getLayUIData wraps them in {"code":0,...,"count":...,"data":...}. The constructors turn a page
 * and a page size into an offset. The map constructor also builds a WHERE fragment from queryMap
 * into args under "qry", and processSqlArgs substitutes it into SQL templates through $key$
 * placeholders.
 */
package com.lordevan.base.web;

import com.scp.dao.DaoIbatisTemplate;
import com.scp.util.StrUtils;
import com.lordevan.base.db.SqlUtil;
import com.lordevan.base.utils.AppUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

public abstract class GridDataProvider {
	/**
	 * The DAO bean is looked up when each provider is constructed, so a Spring context must
	 * already exist.
	 */
	protected DaoIbatisTemplate daoIbatisTemplate = (DaoIbatisTemplate) AppUtil.getBeanFromSpringIoc("daoIbatisTemplate");
	//获取各种参数
	protected Map<String, Object> args = new HashMap<String, Object>();

	//获取表格查询框中的条件
	protected Map<String, Object> queryMap = new HashMap<String, Object>();

	protected String limit = "10";
	protected String offset = "0";


	/**
	 * 分页界面点击跳转
	 */
	public GridDataProvider(String p, String limit) {
		// The offset is (p-1)*limit. For example, p=2 and limit=10 give 10. Unparseable input
		// gives 0, but limit is kept as given.
		this.limit = limit;
		Long l = 0l;
		try {
			l = (Long.parseLong(p) - 1) * Long.parseLong(limit);
		} catch (Exception e) {
			l = 0l;
		}
		offset = l.toString();
	}


	 public GridDataProvider(Map<String, Object> args, Map<String, Object> queryMap) {
		 
		 // Both values must be Strings. The offset is page*rows-rows, so page 3 and rows 15 give
		 // 30.
		 String page = (String) args.get("page");
		 String rows = (String) args.get("limit");
		 limit = rows;
		 try {
			 offset = ((Integer.parseInt(page) * Integer.parseInt(rows)) - Integer.parseInt(rows)) + "";
		 } catch (Exception e) {
			 offset = "0";
		 }
		 
		 // The caller's map gets both "start" and "offset", so templates can use either
		 // placeholder name.
		 args.put("start", offset);
		 args.put("offset", offset);
		 
		 // The args field is replaced before getQryClauseWhere runs, so "qry" also ends up in the
		 // caller's map.
		 this.args = args;
		 this.queryMap = queryMap;
		 //用于分页查询界面的输入框，
		 getQryClauseWhere(queryMap);
	 }

	public abstract String getElements();

	public abstract String getTotalCount();

	/**
	 * 用args中的参数替换sql中的$key$占位符
	 */
	protected String processSqlArgs(String sql) {
		for (String key : args.keySet()) {
			String value = StrUtils.getMapVal(args, key);
			// Every occurrence of $key$ is replaced with that key's value. For example, $qry$
			// becomes the built condition. Matcher.quoteReplacement keeps $ and \ in values
			// literal.
			sql = sql.replaceAll(Matcher.quoteReplacement("$" + key + "$"), Matcher.quoteReplacement(value));
		}

		return sql;
	}

	/**
	 * 生成的查询条件
	 */
	public Map getQryClauseWhere(Map<String, Object> conditions) {

		StringBuilder qryClauseWhere = new StringBuilder();
		// Starting with 1=1 lets every condition be appended with AND, and it leaves a valid
		// clause when there are no conditions.
		qryClauseWhere.append("\n1=1 ");
		if (conditions != null && conditions.size() >= 1) {
			for (String key : conditions.keySet()) {
				Object value = conditions.get(key);
				// Each key is checked as a name, and entries with null or empty values add
				// nothing.
				SqlUtil.checkName(key);

				if (value != null && !StrUtils.isNull(value.toString())) {
					if (value instanceof Date) {

						Date d = (Date) value;
						SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd");
						String dateRQ = sim.format(d);

						// A Date value compares by day only, for example AND CAST(created AS DATE)
						// ='2020-01-31'.
						qryClauseWhere.append("\nAND CAST(" + key + " AS DATE) ='" + dateRQ + "'");
					} else {

						int idx = key.indexOf("$");
						// A $ after the first character switches to exact equality on the part
						// before it. For example, key status$eq with value 'A' gives AND
						// status='A', with the outer quotes stripped.
						if (idx > 0) {
							// 自定义比较符
							String val = value.toString().replaceAll("^'(.*)'$", "$1").replaceAll("'", "''");
							qryClauseWhere.append("\nAND " + key.substring(0, idx) + "='" + val + "'");
						} else {

							String val = value.toString().replaceAll("'", "''");
							// Otherwise the match is a trimmed contains test. For example,
							// name=bob gives AND name ILIKE '%'||TRIM('bob')||'%'.
							qryClauseWhere.append("\nAND " + key + " ILIKE '%'||" + "TRIM('" + val + "')" + "||'%'");
						}
					}
				}
			}
		}

		args.put("qry", qryClauseWhere.toString());
		
		return args;

	}

	public String getGridJsonData() {
		
			return getLayUIData();
	}

	

	public String getLayUIData() {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"code\":0,");
		sb.append("\"success\":true,");
		sb.append("\"msg\":\"\",");
		// Count and data are inserted unquoted, so subclasses must return a JSON number and a JSON
		// array.
		sb.append("\"count\":" + getTotalCount() + ",");
		sb.append("\"data\":" + getElements() + "}");
		return sb.toString();
	}
}
