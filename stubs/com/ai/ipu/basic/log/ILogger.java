/*
 * Stand-in for the maker's com.ai.ipu.basic library (not fetched): the logger the cache calls.
 */
package com.ai.ipu.basic.log;

public interface ILogger {
	void error(String message);
}
