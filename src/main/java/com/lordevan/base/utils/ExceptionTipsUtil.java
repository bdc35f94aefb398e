/*
 * Turns an exception into a message for the client, either as plain text or as a failure JSON
 * object.
 */
package com.lordevan.base.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 异常的友好提示
 */
public class ExceptionTipsUtil {

	/**
	 * 最内层异常的信息，如PostgreSQL的原始提示
	 */
	public static String getTips(Exception e) {
		Throwable t = e;
		// Stops at a cause that points to itself, so the loop cannot run forever.
		while (t.getCause() != null && t.getCause() != t) {
			t = t.getCause();
		}
		return t.getMessage();
	}

	public static String getTipsJson(Exception e) {
		Map<String, Object> jsonobj = new HashMap<String, Object>();
		jsonobj.put("success", false);
		jsonobj.put("message", getTips(e));
		return AppUtil.map2Json(jsonobj);
	}
}
