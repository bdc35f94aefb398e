/*
 * Base for form servlets whose @ManagedBean tableName picks the table. It offers three actions:
 * save writes the JSON request body through SqlObject, del marks a row isdelete by id, and find
 * selects one row by id as JSON. save and del report through BaseView. find returns a String that
 * BaseServlet writes directly.
 */
package com.lordevan.base.web;

import com.scp.util.StrUtils;
import com.lordevan.base.annotation.Action;
import com.lordevan.base.annotation.ManagedBean;
import com.lordevan.base.db.DaoUtil;
import com.lordevan.base.db.SqlObject;
import com.lordevan.base.utils.ExceptionTipsUtil;
import com.lordevan.base.web.base.UserSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;

public class FormView extends BaseServlet {

	public ManagedBean getManagedBeanName() {
		// Returns null when the subclass has no @ManagedBean. The tableName() calls below then
		// throw and end in the error paths.
		return getClass().getAnnotation(ManagedBean.class);
	}
	

	/**
	 * 保存实体（添加，编辑）
	 */
	@Action(method = "save")
	public BaseView saveObject(HttpServletRequest req, HttpServletResponse resp) {

		BaseView baseView = new BaseView();
		baseView.setSuccess(false);
		try {
			String body = IOUtils.toString(req.getInputStream(), "utf-8");

			// An empty body returns success=false with the default empty message.
			if (StrUtils.isNull(body))
				return baseView;
			JSONObject jsonObject = JSONObject.fromObject(body);

			// A request without a token fails at getToken before any session fallback. The
			// session's userSession is read only when the token carries an empty user code.
			String usercode = getToken().getUserCode();
			if (StrUtils.isNull(usercode)) {
				UserSession userSession = (UserSession) req.getSession().getAttribute("userSession");
				usercode = userSession == null ? "" : userSession.getUsercode();
			}
			
			//通过注释得到表名eg Token@ManagedBean(name = "token", tableName = "base_token")
			String tableName = getManagedBeanName().tableName();
			System.out.println(jsonObject.toString());
			// SqlObject turns the table, the JSON object and the user code into the statement that
			// is run.
			String sqlCnt = new SqlObject(tableName, jsonObject.toString(), usercode).toSql();
			getDaoIbatisTemplate().updateWithUserDefineSql(sqlCnt);

			baseView.setSuccess(true);
			baseView.setMessage("OK");

		} catch (Exception e) {
			e.printStackTrace();
			// save reports the exception through getTips, while del uses getTipsJson.
			baseView.setMessage(ExceptionTipsUtil.getTips(e));

		}
		return baseView;

	}

	/**
	 * 根据id删除实体（标记isdelete）
	 */
	@Action
	public BaseView del(HttpServletRequest req) {

		BaseView baseView = new BaseView();
		baseView.setSuccess(false);
		try {
			String id = req.getParameter("id");
			JSONArray delArr = new JSONArray();
			// A missing or non-numeric id throws and lands in the catch. An id of zero or below
			// leaves the array empty, yet SQL is still generated from it.
			if (Long.parseLong(id) > 0l) {
				JSONObject delObject = new JSONObject();
				delObject.put("isdelete", "true");
				// For id 42 the payload is [{"isdelete":"true","id":42}], and toSqls turns it into
				// the update.
				delObject.put("id", Long.parseLong(id));
				delArr.add(delObject);
			}
			
			String tableName = getManagedBeanName().tableName();
			String delSql = new SqlObject(tableName, delArr.toString(), "").toSqls();

			System.out.println("delObject.sqlCnt:......" + delSql);
			getDaoIbatisTemplate().updateWithUserDefineSql(delSql);

			baseView.setSuccess(true);
			baseView.setMessage("OK");
		} catch (Exception e) {
			e.printStackTrace();
			baseView.setMessage(ExceptionTipsUtil.getTipsJson(e));
		}
		return baseView;
	}

	/**
	 * 根据id查询实体
	 */
	@Action
	public String find(HttpServletRequest req, HttpServletResponse resp) {
		String id = req.getParameter("id");
		String tableName = getManagedBeanName().tableName();
		// Parsing the id as a long means only a number is appended. A missing id throws, and
		// BaseServlet turns that into its error reply.
		String sqlCnt = "SELECT * FROM " + tableName + " WHERE id = " + Long.parseLong(id);

		return DaoUtil.queryForJson(sqlCnt);
	}

}
