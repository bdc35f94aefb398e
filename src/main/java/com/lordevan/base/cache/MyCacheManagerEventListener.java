/*
 * Listens to a cache manager's events: init and dispose only move the status from uninitialised to
 * alive to shut down, and each cache added or removed is printed to standard output along with the
 * owning manager's name.
 */
package com.lordevan.base.cache;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Status;
import net.sf.ehcache.event.CacheManagerEventListener;

/**
 * 记录缓存的添加与移除
 */
public class MyCacheManagerEventListener implements CacheManagerEventListener {

	/**
	 * Used here only for its name in the printed lines.
	 */
	private final CacheManager cacheManager;

	private Status status = Status.STATUS_UNINITIALISED;

	public MyCacheManagerEventListener(CacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}

	public void init() throws CacheException {
		status = Status.STATUS_ALIVE;
	}

	public Status getStatus() {
		return status;
	}

	public void dispose() throws CacheException {
		status = Status.STATUS_SHUTDOWN;
	}

	public void notifyCacheAdded(String cacheName) {
		System.out.println("cache added:" + cacheName + " (" + cacheManager.getName() + ")");
	}

	public void notifyCacheRemoved(String cacheName) {
		System.out.println("cache removed:" + cacheName + " (" + cacheManager.getName() + ")");
	}
}
