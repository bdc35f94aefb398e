/*
 * Holds an action's JSON reply: a map that starts as success=false, an empty message and data
 * "{}", which the setters overwrite. A raw string set with setJson or setRet replaces the whole
 * map output. BaseServlet writes getRet() to the response.
 */
package com.lordevan.base.web;

import com.lordevan.base.utils.AppUtil;

import java.util.HashMap;
import java.util.Map;

public class BaseView {
	protected Map<String, Object> map = new HashMap<>();

	protected String ret;

	public static BaseView setCommonStatusAndMsg(String msg) {
		BaseView baseView = new BaseView();
		baseView.setSuccess(true);
		baseView.setMessage(msg);
		return baseView;
	}

	public static BaseView setCommonStatusAndData(String data) {
		BaseView baseView = new BaseView();
		baseView.setSuccess(true);
		baseView.setData(data);
		return baseView;
	}

	public static BaseView setErrorStatusAndMsg(Exception e) {
		BaseView baseView = new BaseView();
		baseView.setSuccess(false);
		// The localized message can be null, and it is then stored as null.
		baseView.setMessage(e.getLocalizedMessage());
		return baseView;
	}

	public BaseView() {
		setSuccess(false);
		setMessage("");
		setData("{}");
	}

	public void setJson(String json) {
		this.ret = json;
	}

	public void setSuccess(boolean success) {
		add("success", success);
	}

	public void setData(String data) {
		add("data", data);
	}

	public void setMessage(String message) {
		add("message", message);
	}

	public void add(String key, Object value) {
		map.put(key, value);
	}

	public String getRet() {
		// A non-null ret wins, so once setJson or setRet is called, later map changes have no
		// effect on the output.
		if (ret != null) {
			return ret;
		}
		return AppUtil.map2Json(map);

	}

	public void setRet(String ret) {
		this.ret = ret;
	}

}
