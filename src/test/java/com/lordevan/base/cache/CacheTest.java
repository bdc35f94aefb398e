package com.lordevan.base.cache;

import com.lordevan.base.utils.AppUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Status;
import net.sf.ehcache.event.CacheManagerEventListener;

import org.junit.Test;

import static org.junit.Assert.*;

public class CacheTest {

	@Test
	public void putIsReadBackFromCacheCommon() {
		EhCacheUtil.put("key", "value");
		assertEquals("value", new EhCacheUtil().getcache("key"));
		EhCacheUtil.put("key", "other");
		assertEquals("other", new EhCacheUtil().getcache("key"));
	}

	@Test
	public void listenerFromEhcacheXmlHearsOfCaches() {
		CacheManager cacheManager = (CacheManager) AppUtil.getBeanFromSpringIoc("cacheManager");
		MyCacheManagerEventListener listener = null;
		for (Object l : cacheManager.getCacheManagerEventListenerRegistry().getRegisteredListeners()) {
			if (l instanceof MyCacheManagerEventListener) {
				listener = (MyCacheManagerEventListener) l;
			}
		}
		assertNotNull(listener);
		assertEquals(Status.STATUS_ALIVE, listener.getStatus());

		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			cacheManager.addCache("heard");
			cacheManager.removeCache("heard");
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString(), buf.toString().contains("cache added:heard") && buf.toString().contains("cache removed:heard"));
	}

	@Test
	public void keyHoldsClassMethodAndArguments() throws Exception {
		Object key = new CustomKeyGenerator().generate("target", String.class.getMethod("length"), "a", null, 2);
		assertEquals("java.lang.String:M:length:A:a2", key);
	}
}
