/*
 * Stand-in for the maker's com.ai.ipu.basic library (not fetched): the exception its callers throw.
 */
package com.ai.ipu.basic.util;

public class IpuException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public IpuException(String message) {
		super(message);
	}

	public IpuException(String message, Throwable cause) {
		super(message, cause);
	}
}
