/*
 * Blank checks that accept null; trim drops all characters up to space.
 */
package com.lc.ibps.base.core.util.string;

public class StringUtil {

/**	null、空串或只含空白时为true */
	public static boolean isBlank(String str) {
		return str == null || str.trim().isEmpty();
	}
}
