/*
 * Helpers that fetch Spring beans and convert between maps and JSON text with json-lib.
 */
package com.lordevan.base.utils;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.web.context.ContextLoader;

public class AppUtil {

	/** 容器之外（如main方法）使用的Spring上下文 **/
	private static org.springframework.context.ApplicationContext context;

	/**
	 * 从Spring容器中取bean：Web应用中取ContextLoaderListener的上下文，否则从classpath加载applicationContext.xml一次
	 */
	public static Object getBeanFromSpringIoc(String name) {
		// Returns null outside a running web application, as in tests or main methods, so the
		// classpath context is used instead.
		org.springframework.context.ApplicationContext ctx = ContextLoader.getCurrentWebApplicationContext();
		return (ctx != null ? ctx : classpathContext()).getBean(name);
	}

	/**
	 * Synchronized so that concurrent first calls build only one context; later calls reuse it.
	 */
	private static synchronized org.springframework.context.ApplicationContext classpathContext() {
		if (context == null) {
			context = new ClassPathXmlApplicationContext("applicationContext.xml");
		}
		return context;
	}

	public static String map2Json(Map map) {
		return JSONObject.fromObject(map).toString();
	}

	public static Map<String, Object> parseJSON2Map(String json) {
		// Copied into a HashMap so the caller gets a plain mutable map.
		return new HashMap<String, Object>(JSONObject.fromObject(json));
	}
}
