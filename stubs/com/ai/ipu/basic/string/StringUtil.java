/*
 * Stand-in for the maker's com.ai.ipu.basic library (not fetched): only the member the cache calls.
 */
package com.ai.ipu.basic.string;

public class StringUtil {
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
