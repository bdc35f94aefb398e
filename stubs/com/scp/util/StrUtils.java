/* Stand-in for the com.scp library, which no registry serves: only the members that this project calls. */
package com.scp.util;

import java.util.Map;

public class StrUtils {

	/** null or blank */
	public static boolean isNull(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** the value as text, "" where it is missing or null */
	public static String getMapVal(Map map, String key) {
		Object v = map == null ? null : map.get(key);
		return v == null ? "" : v.toString();
	}
}
