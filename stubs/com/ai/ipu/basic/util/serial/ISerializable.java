/*
 * Stand-in for the maker's com.ai.ipu.basic library (not fetched): turns values into bytes and back.
 */
package com.ai.ipu.basic.util.serial;

public interface ISerializable {
	byte[] encode(Object object) throws Exception;

	Object decode(byte[] bytes) throws Exception;
}
