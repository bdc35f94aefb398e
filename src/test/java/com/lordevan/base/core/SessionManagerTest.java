/*
 * Checks that SessionManager stores serializable values in the request's session and rejects any
 * other value.
 */
package com.lordevan.base.core;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import static org.junit.Assert.*;

public class SessionManagerTest {

	@Test
	public void keepsSerializableValuesOnly() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		assertTrue(SessionManager.getInstance().put(request, "k", "v"));
		assertEquals("v", SessionManager.getInstance().get(request, "k"));
		try {
			SessionManager.getInstance().put(request, "k", new Object());
			fail();
		} catch (RuntimeException e) {
			assertEquals("The object is not instanceof Serializable!", e.getMessage());
		}
		// The failed put left the earlier value in place.
		assertEquals("v", SessionManager.getInstance().get(request, "k"));
	}
}
