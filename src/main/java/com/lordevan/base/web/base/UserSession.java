/*
 * Serializable user holder; usercode has only a getter, so nothing here sets it.
 */
package com.lordevan.base.web.base;

import java.io.Serializable;

/**
 * 存放在session中（"userSession"）的用户信息
 */
public class UserSession implements Serializable {

	private static final long serialVersionUID = 1L;

	private String usercode;

	public String getUsercode() {
		return usercode;
	}
}
