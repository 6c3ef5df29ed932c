/*
 * Stand-in for the maker's com.ai.ipu.basic library (not fetched): only the member the cache calls.
 */
package com.ai.ipu.basic.util;

public class ArrayUtil {
	public static boolean isEmpty(byte[] array) {
		return array == null || array.length == 0;
	}
}
