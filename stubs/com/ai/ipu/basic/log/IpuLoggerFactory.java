/*
 * Stand-in for the maker's com.ai.ipu.basic library (not fetched): hands on to java.util.logging.
 */
package com.ai.ipu.basic.log;

import java.util.logging.Logger;

public class IpuLoggerFactory {
	public static ILogger createLogger(Class<?> clazz) {
		final Logger logger = Logger.getLogger(clazz.getName());
		return message -> logger.severe(message);
	}
}
