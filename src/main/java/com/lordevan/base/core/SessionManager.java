package com.lordevan.base.core;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

/**
 * Title: SessionManager<br>
 * Description:用于管理Session对象的类<br>
 * 
 */
public class SessionManager {
	/** 单例对象 **/
	private static SessionManager sessionManager;

	/**
	 * Title:方法功能：返回单例
	 * @return SessionManager
	 */
	public static SessionManager getInstance() {
		if (sessionManager != null) {
			return sessionManager;
		} else {
			return new SessionManager();
		}
	}

	/**
	 * Title:方法功能:向session中写入数据
	 * @param request HttpServletRequest参数
	 * @param key String参数
	 * @param value Object参数
	 */
	public boolean put(HttpServletRequest request, String key, Object value) {
		if (value instanceof Serializable) {
			request.getSession().setAttribute(key, value);
		} else {
			throw new RuntimeException("The object is not instanceof Serializable!");
		}
		return true;
	}

	/**
	 * Title:方法功能:从session中读取数据
	 * @param request HttpServletRequest参数
	 * @param key String参数
	 * @return Serializable对象
	 */
	public Serializable get(HttpServletRequest request, String key) {
		return (Serializable) request.getSession().getAttribute(key);
	}
}
