/*
 * Serves /combo with method=common: a paged keyword search over a table and three columns named in
 * the request. It replies with {"results":[...],"total":n} for a combo box. queryComboCommon
 * gathers the names and passes them to queryCommon. queryCommon checks the names, builds a
 * PostgreSQL query that folds the page into one JSON text value, then runs a COUNT with the same
 * WHERE clause.
 */
package com.lordevan.base.web;

import com.lordevan.base.annotation.Action;
import com.lordevan.base.db.SqlUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 通用联想数据选择器
 */
@WebServlet(urlPatterns = "/combo")
public class ComboBoxCommon extends BaseServlet {


	/**
	 * 通用联想数据源
	 * <p>
	 * 参数: t 表名, c1/c2/c3 列名, q 查询关键字, p 页码, s 每页条数
	 */
	@Action(method = "common")
	public void queryComboCommon(HttpServletRequest req, HttpServletResponse resp) {
		String table = req.getParameter("t");
		String column1 = req.getParameter("c1");
		String column2 = req.getParameter("c2");
		String column3 = req.getParameter("c3");
		queryCommon(table,new String[]{column1,column2,column3}, req, resp);
	}

	/**
	 * 通用查询
	 *
	 * t	DDD_PLAN_YEAR
		
		c1	YEAR_CODE
		c2	MOVE_TYPE_ID
		c3	WAREHOUSE_ID	
		
		
	 * <p>
	 * eg 最终输出
	 * [{"id":73541940,"code":"2014","name":"原材料","namee":"原材料"}]
	 */
	private void queryCommon(String table, String[] column, HttpServletRequest request, HttpServletResponse resp)  {
		try {
			// Table and column names are checked before being joined into SQL. The queried table
			// must also have an id column.
			SqlUtil.checkName(table);
			for (String name : column) {
				SqlUtil.checkName(name);
			}
			String p = request.getParameter("p");
			//每页多少条
			String s = request.getParameter("s");
			String q = "";
			try {
				// A missing q makes decode throw, and the outer catch rethrows it. Quotes are
				// doubled so the keyword stays inside the string literal.
				q = URLDecoder.decode(request.getParameter("q"), "UTF-8");
				q = q.replaceAll("'", "''");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			String condition = "";
			//id号，
			StringBuffer jsonSql1 = new StringBuffer();
			jsonSql1.append("SELECT " +
					"id , " + column[0] + " AS code , " + column[1] + " AS name , " + column[2] + " AS namee" +
					" FROM " + table + " ");
			
			//*** 条件开始*****/
			StringBuffer whereSql = new StringBuffer();
			// The keyword is matched case-insensitively against any of the three columns. An empty
			// q matches every row.
			whereSql.append("\n WHERE 1=1 AND (" + column[0] + " ILIKE '%" + q + "%'");
			whereSql.append("\n\tOR " + column[1] + " ILIKE '%" + q + "%'");
			whereSql.append("\n\tOR " + column[2] + " ILIKE '%" + q + "%')");
			/************条件结束******************/
			
			jsonSql1.append(whereSql.toString());
			
			//*** 分页 *****/
			jsonSql1.append("\n\tLIMIT " + s);
			// The offset is (p-1)*s. For example, p=3 and s=20 give LIMIT 20 OFFSET 40. A missing
			// or non-numeric p or s throws NumberFormatException.
			jsonSql1.append("\n\tOFFSET " + (Integer.parseInt(p) - 1) * Integer.parseInt(s));

			// The query returns one row with a single text column "json". ARRAY_AGG over zero rows
			// yields NULL, which is why the fallback below exists.
			String jsonSql = "SELECT array_to_json (ARRAY_AGG(row_to_json(T))) :: TEXT AS json "
					+ "FROM (" + jsonSql1.toString() + ")   AS T ";
			Map<String, Object> jsonMap = getDaoIbatisTemplate().queryWithUserDefineSql4OnwRow(jsonSql);
			
			String jsonResult = "{\"label\": \"\"}";
			if (jsonMap != null && jsonMap.containsKey("json") && jsonMap.get("json") != null) {
				jsonResult = jsonMap.get("json").toString();
			}

			// The count reuses the WHERE clause without paging, so total is the full number of
			// matches rather than the page size.
			String countSql = "SELECT COUNT(1) AS counts FROM " + table + " " + whereSql.toString();
			Map<String, Object> countMap = getDaoIbatisTemplate().queryWithUserDefineSql4OnwRow(countSql);

			String totalCount = "0";
			if (countMap != null && countMap.containsKey("counts") && countMap.get("counts") != null) {
				totalCount = countMap.get("counts").toString();
			}
			resp.getWriter().write("{\"results\":" + jsonResult + ",\"total\":" + totalCount + "}");
		}catch (Exception e){
			// The unchecked rethrow reaches BaseServlet, which answers with its generic error
			// JSON.
			throw new RuntimeException(e);
		}

	}


}
