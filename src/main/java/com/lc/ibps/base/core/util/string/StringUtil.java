/*
 * Extends commons-lang3 StringUtils so its static helpers can be called through this name.
 */
package com.lc.ibps.base.core.util.string;

import org.apache.commons.lang3.StringUtils;

/**
 * 字符串工具，isBlank、isNotBlank、isNotEmpty、trim 由StringUtils提供
 */
public class StringUtil extends StringUtils {

	/**
	 * 去掉两端的指定字符，如 trimBoth("%main%", "%") 得到 "main"
	 */
	public static String trimBoth(String str, String chars) {
		// strip removes any of the given characters from both ends one by one, so "%%main%" also
		// gives "main".
		return strip(str, chars);
	}
}
