/*
 * Declares what a Redis-backed cache offers: serialisable values with optional expiry, counters,
 * hash fields, publish/subscribe, and release of the caller's connection. Keys of plain values are
 * Object here, while counters and hashes take String keys.
 */
package com.ai.ipu.cache.redis;

import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * redis缓存接口
 */
public interface IRedisCache {
	boolean put(Object key, Object value) throws Exception;

	boolean put(Object key, Object value, int timeoutSeconds) throws Exception;

	Object get(Object key) throws Exception;

	boolean remove(Object key) throws Exception;

	void clear() throws Exception;

	boolean keyExists(String cacheKey);

	Long incr(String key);

	Long incrBy(String key, long step);

	Long expire(String key, int timeoutSeconds);

	/**
	 * JedisCacheTest passes seconds since the epoch here (now/1000 + 500), after which the key's
	 * TTL is about 500 s.
	 */
	Long expireAt(String key, long millisSeconds);

	boolean putMap(String key, Map<String, String> map);

	long getMapLens(String key);

	Set<String> getMapKeys(String key);

	List<String> getMapVals(String key);

	List<String> takeMapVals(String key, String... fields);

	boolean delMapElement(String key, String... elements);

	boolean putMapElement(String key, String element, String value);

	boolean mapElementExist(String key, String element);

	String getElementValue(String key, String element);

	void close() throws Exception;

	Long publish(Object channel, Object message) throws Exception;

	/**
	 * In the tests this call blocks its thread until the channels are unsubscribed, so it is made
	 * from a separate thread.
	 */
	void subscribe(AbstractPubSubListener listener, String... channels) throws Exception;

	void unsubscribe(String... channels) throws Exception;

	void commit();

	void rollback();
}
