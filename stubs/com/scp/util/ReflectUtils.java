/* Stand-in for the com.scp library, which no registry serves: only the member that this project calls. */
package com.scp.util;

import java.lang.reflect.Field;

public class ReflectUtils {

	/** a (private) field's value, looked up through the class and its superclasses */
	public static Object getFieldValue(String fieldName, Object obj) throws NoSuchFieldException {
		for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(fieldName);
				f.setAccessible(true);
				return f.get(obj);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new NoSuchFieldException(fieldName);
	}
}
