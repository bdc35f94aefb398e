/*
 * Adds record editing to GridView, using the table named by the subclass's @ManagedBean through
 * getManagedBean(). save writes the JSON request body through SqlObject, del marks a row isdelete
 * by id, and find returns rows matching an id as JSON text. save and del report through BaseView,
 * and BaseServlet writes find's String when it is non-empty.
 */
package com.lordevan.base.web;

import com.scp.util.StrUtils;
import com.lordevan.base.annotation.Action;
import com.lordevan.base.db.DaoUtil;
import com.lordevan.base.db.SqlObject;
import com.lordevan.base.utils.ExceptionTipsUtil;
import com.lordevan.base.web.base.UserSession;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;

/**
 *  通过form表单编辑增添表格数据
 */
public class GridFormView extends GridView {

    /**
     * 更新实体
     * 再这里做增加
     */
	@Action
    public BaseView save(HttpServletRequest req) {

        BaseView baseView = new BaseView();
        baseView.setSuccess(false);
        try {
            String body = IOUtils.toString(req.getInputStream(), "utf-8");

            // An empty body returns success=false with the default empty message.
            if (StrUtils.isNull(body))
                return baseView;
            JSONObject jsonObject = JSONObject.fromObject(body);

            //通过注释得到表名eg Token@ManagedBean(name = "token", tableName = "base_token")
            String tableName = getManagedBean().tableName();
            // A missing token throws TokenException here and ends in the catch. The session user
            // is used only when the token's user code is empty.
            String usercode = getToken().getUserCode();
            if (StrUtils.isNull(usercode)) {
                UserSession userSession = (UserSession) req.getSession().getAttribute("userSession");
                usercode = userSession == null ? "" : userSession.getUsercode();
            }
            
            System.out.println(jsonObject.toString());
            // SqlObject builds the statement from the table, the JSON body and the user code.
            String sqlCnt = new SqlObject(tableName, jsonObject.toString(), usercode).toSql();

            System.out.println(sqlCnt);
            getDaoIbatisTemplate().updateWithUserDefineSql(sqlCnt);

            baseView.setSuccess(true);
            baseView.setMessage("OK");

        } catch (Exception e) {
            e.printStackTrace();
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
            // A missing or non-numeric id throws and is reported. An id of zero or below yields an
            // empty array that is still turned into SQL.
            if (Long.parseLong(id) > 0l) {
                JSONObject delObject = new JSONObject();
                delObject.put("isdelete", "true");
                // For id 7 the payload is [{"isdelete":"true","id":7}].
                delObject.put("id", Long.parseLong(id));
                delArr.add(delObject);
            }
            
            String tableName = getManagedBean().tableName();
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
	public String find() {
        // find takes no parameters, so BaseServlet calls it with none, and the id is read through
        // the thread-bound request instead.
        String id = getUrlArgs("id");
        String tableName = getManagedBean().tableName();
		// Parsing the id as a long means only a number is appended. A missing id throws into
		// BaseServlet's error reply.
		String sqlCnt = "SELECT * FROM " + tableName + " WHERE id = " + Long.parseLong(id);

		return DaoUtil.queryForJsons(sqlCnt);
	}
	
}
