/*
 * Tests the cache layer: values put in the common cache read back and get overwritten, the
 * listener registered with the Spring cacheManager is alive and prints cache adds and removes, and
 * generated keys carry the class, the method and the arguments.
 */
package com.lordevan.base.cache;

import com.lordevan.base.utils.AppUtil;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Status;
import net.sf.ehcache.event.CacheManagerEventListener;

import org.junit.Test;

import static com.lordevan.base.db.DaoUtilTest.printed;
import static org.junit.Assert.*;

public class CacheTest {

	@Test
	public void putIsReadBackFromCacheCommon() {
		EhCacheUtil.put("key", "value");
		assertEquals("value", new EhCacheUtil().getcache("key"));
		// A second put on the same key replaces the value, and a key never put gives null.
		EhCacheUtil.put("key", "other");
		assertEquals("other", new EhCacheUtil().getcache("key"));
		assertNull(new EhCacheUtil().getcache("missing"));
	}

	@Test
	public void listenerFromEhcacheXmlHearsOfCaches() {
		CacheManager cacheManager = (CacheManager) AppUtil.getBeanFromSpringIoc("cacheManager");
		MyCacheManagerEventListener listener = null;
		// Keeps the last listener of this type found among those registered.
		for (Object l : cacheManager.getCacheManagerEventListenerRegistry().getRegisteredListeners()) {
			if (l instanceof MyCacheManagerEventListener) {
				listener = (MyCacheManagerEventListener) l;
			}
		}
		assertNotNull(listener);
		assertEquals(Status.STATUS_ALIVE, listener.getStatus());

		// The listener writes to System.out, so its lines are captured around the add and the
		// remove.
		String heard = printed(() -> {
			cacheManager.addCache("heard");
			cacheManager.removeCache("heard");
		});
		assertTrue(heard, heard.contains("cache added:heard") && heard.contains("cache removed:heard"));
	}

	@Test
	public void keyHoldsClassMethodAndArguments() throws Exception {
		CustomKeyGenerator keys = new CustomKeyGenerator();
		Object key = keys.generate("target", String.class.getMethod("length"), "a", null, 2);
		assertEquals("java.lang.String:M:length:A:1:a;null;1:2;", key);
		// Arguments split differently, ab plus c against a plus bc, must give different keys, and
		// so must a null argument against an empty string.
		assertNotEquals(keys.generate("t", String.class.getMethod("length"), "ab", "c"), keys.generate("t", String.class.getMethod("length"), "a", "bc"));
		assertNotEquals(keys.generate("t", String.class.getMethod("length"), (Object) null), keys.generate("t", String.class.getMethod("length"), ""));
	}
}
