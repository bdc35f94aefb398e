/*
 * Servlet at /DesignerView whose three actions each read a JSON body with an "sql" key, run a
 * query, and write the result to the response as one JSON text. The query is wrapped in PostgreSQL
 * array_to_json(ARRAY_AGG(row_to_json(T))), so the database returns all rows as a single JSON
 * array in one column. queryList runs the given SQL as the inner query. The two column-info
 * actions take the table name from the text between FROM and WHERE and read column metadata from
 * the PostgreSQL catalogs. Every exception is rethrown wrapped in RuntimeException.
 */
package com.lordevan.base.web.designer;

import com.scp.dao.DaoIbatisTemplate;
import com.lordevan.base.annotation.Action;
import com.lordevan.base.utils.AppUtil;
import com.lordevan.base.web.BaseServlet;

import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;

/**
 * http请求处理<br/>
 */
@WebServlet("/DesignerView")
public class DesignerView extends BaseServlet {

    @Action(method = "queryList")
    public void queryList(HttpServletRequest req, HttpServletResponse res) {

        try {
            String json = IOUtils.toString(req.getInputStream(), "utf-8");

            System.out.println("queryList.json:......" + json);

            JSONObject jsonObject = JSONObject.fromObject(json);

            DaoIbatisTemplate daoTemplate = (DaoIbatisTemplate) AppUtil.getBeanFromSpringIoc("daoIbatisTemplate");

            String resultStr = "";

            String sql = jsonObject.getString("sql");

            // For example, "select id from t" becomes SELECT array_to_json(...) FROM (select id
            // from t) AS T, and it still yields one row even when t is empty.
            sql = "SELECT array_to_json (ARRAY_AGG(row_to_json(T))) :: TEXT AS json FROM (" + sql + ")   AS T ";

            // get(0) is the single row the aggregate always returns.
            Map<String, Object> m = (Map<String, Object>) daoTemplate.queryWithUserDefineSql(sql).get(0);
            // ARRAY_AGG over zero rows gives NULL, so an empty result is sent as the fallback
            // object {"label": ""} instead of an array.
            if (m != null && m.containsKey("json") && m.get("json") != null) {
                resultStr = m.get("json").toString();
            } else {
                resultStr = "{\"label\": \"\"}";
            }
            res.getWriter().write(resultStr);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    @Action(method = "getDBColumInfo")
    public void getDBColumInfo(HttpServletRequest req, HttpServletResponse res) {

        try {
            String json = IOUtils.toString(req.getInputStream(), "utf-8");
            JSONObject jsonObject = JSONObject.fromObject(json);
            String sql = jsonObject.getString("sql");
            // Only exact lowercase or uppercase keywords are normalised, so a mixed-case "From" is
            // not found by the indexOf calls below.
            sql = sql.replaceAll("from", "FROM");
            sql = sql.replaceAll("where", "WHERE");

            // The name is the trimmed text after FROM, up to WHERE or the end: "select * from
            // sys_user where id=1" gives "sys_user".
            String tblName = sql.substring(sql.indexOf("FROM") + 4, sql.contains("WHERE") ? sql.indexOf("WHERE") : sql.length()).trim();
            System.out.println("tblName:......" + tblName);
            DaoIbatisTemplate daoTemplate = (DaoIbatisTemplate) AppUtil.getBeanFromSpringIoc("daoIbatisTemplate");

            String resultStr = "";

            StringBuilder sb = new StringBuilder();
            sb.append(" select a.attname                                                  as name,\n");
            sb.append("\tformat_type(a.atttypid, a.atttypmod)                            as type,\n");
            // attlen is used for fixed-size types; for variable-length types atttypmod includes a
            // 4-byte header, so varchar(20) reports 24 - 4 = 20.
            sb.append("\t(case when a.attlen > 0 then a.attlen else a.atttypmod - 4 end) as length,\n");
            // Although the alias is isnull, the value is attnotnull, so true means the column is
            // declared NOT NULL.
            sb.append("\ta.attnotnull                                                    as isnull,\n");
            sb.append("\td.adsrc                                                         as default,\n");
            sb.append("\tcol_description(a.attrelid, a.attnum)                           as remarks\n");
            sb.append("from pg_class c, pg_attribute a\n");
            // The left join resolves default expressions to text with pg_get_expr, so columns
            // without a default still appear with a null default.
            sb.append("left join (select a.attname, pg_get_expr(ad.adbin, ad.adrelid) AS adsrc\n");
            sb.append("\t\t\t\tfrom pg_class c,pg_attribute a,pg_attrdef ad\n");
            sb.append("\t\t\twhere relname = '" + tblName.replace("'", "''") + "'");
            sb.append("\n\t\t\tand ad.adrelid = c.oid");
            sb.append("\n\t\t\tand adnum = a.attnum");
            sb.append("\n\t\t\tand attrelid = c.oid) as d on a.attname = d.attname");
            sb.append("\nwhere c.relname = '" + tblName.replace("'", "''") + "'");
            sb.append("\n\tand a.attrelid = c.oid");
            // attnum > 0 drops the system columns, which have negative numbers.
            sb.append("\n\tand a.attnum > 0");
            // Audit and bookkeeping columns are hidden from the designer's column list.
            sb.append("\nAND a.attname NOT IN('inputer','inputtime','updater','updatetime','isdelete','corpid')");

            sql = sb.toString();

            sql = "SELECT array_to_json (ARRAY_AGG(row_to_json(T))) :: TEXT AS json FROM (" + sql + ")   AS T ";

            Map<String, Object> m = (Map<String, Object>) daoTemplate.queryWithUserDefineSql(sql).get(0);
            if (m != null && m.containsKey("json") && m.get("json") != null) {
                resultStr = m.get("json").toString();
            } else {
                resultStr = "{\"label\": \"\"}";
            }

            res.getWriter().write(resultStr);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    @Action(method = "getQueryColumInfo")
    public void getQueryColumInfo(HttpServletRequest req, HttpServletResponse res) {

        try {
            String json = IOUtils.toString(req.getInputStream(), "utf-8");
            JSONObject jsonObject = JSONObject.fromObject(json);
            String sql = jsonObject.getString("sql");
            sql = sql.replaceAll("from", "FROM");
            sql = sql.replaceAll("where", "WHERE");

            String tblName = sql.substring(sql.indexOf("FROM") + 4, sql.contains("WHERE") ? sql.indexOf("WHERE") : sql.length()).trim();
            System.out.println("tblName:......" + tblName);
            DaoIbatisTemplate daoTemplate = (DaoIbatisTemplate) AppUtil.getBeanFromSpringIoc("daoIbatisTemplate");

            String resultStr = "";

            StringBuilder sb = new StringBuilder();
            sb.append(" select a.attname                                                  as name,\n");
            sb.append("\tformat_type(a.atttypid, a.atttypmod)                            as type,\n");
            sb.append("\t(case when a.attlen > 0 then a.attlen else a.atttypmod - 4 end) as length,\n");
            sb.append("\ta.attnotnull                                                    as isnull,\n");
            sb.append("\td.adsrc                                                         as default,\n");
            sb.append("\tcol_description(a.attrelid, a.attnum)                           as remarks\n");
            sb.append("from pg_class c, pg_attribute a\n");
            sb.append("left join (select a.attname, pg_get_expr(ad.adbin, ad.adrelid) AS adsrc\n");
            sb.append("\t\t\t\tfrom pg_class c,pg_attribute a,pg_attrdef ad\n");
            sb.append("\t\t\twhere relname = '" + tblName.replace("'", "''") + "'");
            sb.append("\n\t\t\tand ad.adrelid = c.oid");
            sb.append("\n\t\t\tand adnum = a.attnum");
            sb.append("\n\t\t\tand attrelid = c.oid) as d on a.attname = d.attname");
            sb.append("\nwhere c.relname = '" + tblName.replace("'", "''") + "'");
            sb.append("\n\tand a.attrelid = c.oid");
            sb.append("\n\tand a.attnum > 0");
            // Only isdelete and corpid are hidden here, unlike getDBColumInfo, so the input and
            // update audit columns remain available to queries.
            sb.append("\nAND a.attname NOT IN('isdelete','corpid')");

            sql = sb.toString();

            sql = "SELECT array_to_json (ARRAY_AGG(row_to_json(T))) :: TEXT AS json FROM (" + sql + ")   AS T ";

            Map<String, Object> m = (Map<String, Object>) daoTemplate.queryWithUserDefineSql(sql).get(0);
            if (m != null && m.containsKey("json") && m.get("json") != null) {
                resultStr = m.get("json").toString();
            } else {
                resultStr = "{\"label\": \"\"}";
            }

            res.getWriter().write(resultStr);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

}
