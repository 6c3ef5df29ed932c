/*
 * Stand-in for the maker's com.ai.ipu.basic library (not fetched): error(...) throws IpuException.
 */
package com.ai.ipu.basic.util;

public class IpuUtility {
	public static void error(String message) {
		throw new IpuException(message);
	}

	public static void error(String message, Throwable cause) {
		throw new IpuException(message, cause);
	}
}
