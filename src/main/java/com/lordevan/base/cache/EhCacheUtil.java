/*
 * Reads and writes entries in the Ehcache cache named cacheCommon, looking up the cacheManager
 * bean from Spring on every call; put is static while getcache needs an instance.
 */
package com.lordevan.base.cache;

import com.lordevan.base.utils.AppUtil;

import java.io.Serializable;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

public class EhCacheUtil {
	/**
	 * 向Ehcache中写入数据，若之前写过，则覆盖之
	 */
	public static void put(Serializable key, Serializable value) {
		CacheManager cacheManager = (CacheManager) AppUtil.getBeanFromSpringIoc("cacheManager");
		Cache cache = cacheManager.getCache("cacheCommon");
		Element element = new Element(key, value);
		cache.put(element);
	}
	
	/**
	 * 从EhCache中读取数据
	 */
	public Serializable getcache(Serializable key) {
		CacheManager cacheManager = (CacheManager) AppUtil.getBeanFromSpringIoc("cacheManager");
		Cache cache = cacheManager.getCache("cacheCommon");
		Element element = cache.get(key);
		// An absent key yields null rather than an exception.
		return element == null ? null : (Serializable) element.getObjectValue();
	}
}
