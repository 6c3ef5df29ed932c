/*
 * Provides the same RedisCache operations against a Redis cluster, using a JedisCluster client
 * that is looked up from RedisCacheFactory by cacheName on each call. Values under String keys
 * pass through SERIALIZER, byte[] keys carry raw bytes, and Redis status and count replies are
 * reduced to booleans. Unlike the single-node class, clear always throws, keyExists does no
 * connection check or recovery, and close releases nothing. Publishing to a String channel depends
 * on the base class's publish lookup, and subscribing forwards only the channels the base class
 * accepts.
 */
package com.ai.ipu.cache.redis.impl;

import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.basic.util.ArrayUtil;
import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.basic.util.serial.DefaultSerializable;
import com.ai.ipu.basic.util.serial.ISerializable;
import com.ai.ipu.cache.redis.RedisCache;
import com.ai.ipu.cache.redis.RedisCacheFactory;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import redis.clients.jedis.JedisCluster;

/**
 * 基于JedisCluster的redis集群缓存封装核心类
 */
@SuppressWarnings("unchecked")
public class JedisClusterCache extends RedisCache {
	/**
	 * Encodes values stored under String keys and decodes them again in get.
	 */
	protected static final ISerializable SERIALIZER = new DefaultSerializable();

	public JedisClusterCache(String cacheName) {
		this.cacheName = cacheName;
	}

	@Override
	public boolean put(Object key, Object value) throws Exception {
		String result = "";
		try {
			if (key instanceof String) {
				result = getJedisCluster().set(key.toString().getBytes(), SERIALIZER.encode(value));
			} else if (key instanceof byte[]) {
				// The value must already be a byte[]; it is cast and stored unserialized.
				result = getJedisCluster().set((byte[]) key, (byte[]) value);
			} else {
				IpuUtility.error("key只支持String和byte[]，保存数据到缓存操作失败");
			}
		} catch (NullPointerException e) {
			if (key instanceof String && StringUtil.isEmpty((String) key)) {
				IpuUtility.error("由于key值为空，导致保存数据到缓存操作失败", e);
			}
			IpuUtility.error("由于value值为空，导致保存数据到缓存操作失败", e);
		}

		// Only an OK reply from SET counts as success; the empty default stays false.
		return "OK".equalsIgnoreCase(result);
	}

	@Override
	public Object get(Object key) throws Exception {
		if (key instanceof String) {
			if (StringUtil.isEmpty((String) key)) {
				return null;
			}
			// Decoding happens only for keys that exist; otherwise the method falls through to
			// null.
			if (keyExists((String) key)) {
				return SERIALIZER.decode(getJedisCluster().get(key.toString().getBytes()));
			}
		} else if (key instanceof byte[]) {
			return getJedisCluster().get((byte[]) key);
		}
		return null;
	}

	@Override
	public boolean remove(Object key) throws Exception {
		long result = -1L;
		if (key instanceof String) {
			result = getJedisCluster().del((String) key);
		} else if (key instanceof byte[]) {
			result = getJedisCluster().del((byte[]) key);
		}
		// True only when DEL removed exactly one key; an unsupported key type keeps -1.
		return result == 1L;
	}

	@Override
	public void clear() throws Exception {
		// A flush across every cluster node is not offered, so callers always get an exception.
		throw new Exception("集群不支持clear");
	}

	@Override
	public boolean keyExists(String cacheKey) {
		// Any client exception propagates to the caller here instead of being turned into false.
		return getJedisCluster().exists(cacheKey);
	}

	public boolean keyExists(byte[] cacheKey) {
		return getJedisCluster().exists(cacheKey);
	}

	@Override
	public Long incr(String key) {
		return getJedisCluster().incr(key);
	}

	@Override
	public Long incrBy(String key, long step) {
		return getJedisCluster().incrBy(key, step);
	}

	@Override
	public Long expire(String key, int timeoutSeconds) {
		return getJedisCluster().expire(key, timeoutSeconds);
	}

	@Override
	public Long expireAt(String key, long millisSeconds) {
		return getJedisCluster().expireAt(key, millisSeconds);
	}

	@Override
	public boolean put(Object key, Object value, int timeoutSeconds) throws Exception {
		String result = "";
		try {
			if (key instanceof String) {
				// Writes the value and its expiry in seconds atomically with SETEX.
				result = getJedisCluster().setex(key.toString().getBytes(), timeoutSeconds, SERIALIZER.encode(value));
			} else if (key instanceof byte[]) {
				result = getJedisCluster().setex((byte[]) key, timeoutSeconds, (byte[]) value);
			} else {
				IpuUtility.error("key只支持String和byte[]，保存数据到缓存操作失败");
			}
		} catch (NullPointerException e) {
			if (key instanceof String && StringUtil.isEmpty((String) key)) {
				IpuUtility.error("由于key值为空，导致保存数据到缓存操作失败", e);
			}
			IpuUtility.error("由于value值为空，导致保存数据到缓存操作失败", e);
		}

		return "OK".equalsIgnoreCase(result);
	}

	@Override
	public boolean putMap(String key, Map<String, String> map) {
		String result = getJedisCluster().hmset(key, map);
		// HMSET answers OK on success, which maps to true.
		return "OK".equalsIgnoreCase(result);
	}

	@Override
	public long getMapLens(String key) {
		return getJedisCluster().hlen(key);
	}

	@Override
	public Set<String> getMapKeys(String key) {
		// Field names are returned in descending lexicographic order through DescendingComparator.
		Set<String> result = new TreeSet<String>(new DescendingComparator());
		result.addAll(getJedisCluster().hkeys(key));
		return result;
	}

	@Override
	public List<String> getMapVals(String key) {
		return getJedisCluster().hvals(key);
	}

	@Override
	public List<String> takeMapVals(String key, String... fields) {
		// Returns an empty list for an absent hash instead of a list of nulls.
		if (keyExists(key)) {
			return getJedisCluster().hmget(key, fields);
		}
		return new ArrayList<String>();
	}

	@Override
	public boolean delMapElement(String key, String... elements) {
		long result = getJedisCluster().hdel(key, elements);
		// Removing several fields yields a count above one, which reports false.
		return result == 1L;
	}

	@Override
	public boolean putMapElement(String key, String element, String value) {
		long result = getJedisCluster().hset(key, element, value);
		// A count of 0 means an existing field was overwritten, which reports false.
		return result == 1L;
	}

	@Override
	public boolean mapElementExist(String key, String element) {
		return getJedisCluster().hexists(key, element);
	}

	class DescendingComparator implements Comparator<String> {
		@Override
		public int compare(String o1, String o2) {
			return o2.compareTo(o1);
		}
	}

	/**
	 * The cluster client comes from the factory and nothing is released here, unlike the
	 * single-node close.
	 */
	@Override
	public void close() throws Exception {
	}

	@Override
	public Long publish(Object channel, Object message) throws Exception {
		if (channel instanceof String) {
			if (StringUtil.isEmpty((String) channel)) {
				return -2L;
			} else if (StringUtil.isEmpty((String) message)) {
				return -3L;
			} else if (StringUtil.isEmpty(super.publish((String) channel))) {
				// Only String channels are checked against the base class's bookkeeping; byte[]
				// channels publish directly.
				throw new IpuException("没有订阅" + channel + "！请订阅后再发布消息！");
			} else {
				return getJedisCluster().publish((String) channel, (String) message);
			}
		} else if (channel instanceof byte[]) {
			if (!ArrayUtil.isEmpty((byte[]) channel)) {
				if (!ArrayUtil.isEmpty((byte[]) message)) {
					return getJedisCluster().publish((byte[]) channel, (byte[]) message);
				}
				return -3L;
			}
			return -2L;
		}
		return -1L;
	}

	@Override
	public void subscribe(final AbstractPubSubListener listener, String... channels) throws Exception {
		// Builds the comma-separated list of accepted channels; split in the final call drops a
		// trailing empty entry left when the last channel is rejected.
		StringBuffer couldSubscribe = new StringBuffer();
		int i = 0;
		for (final String strChannel : channels) {
			i++;
			String channel = super.subscribe(listener, strChannel);
			if (!StringUtil.isEmpty(channel)) {
				if (i < channels.length) {
					couldSubscribe.append(channel).append(",");
				} else {
					couldSubscribe.append(channel);
				}
			}
		}
		if (!StringUtil.isEmpty(couldSubscribe.toString())) {
			// Blocks the calling thread while the listener receives messages from the cluster.
			getJedisCluster().subscribe(listener, couldSubscribe.toString().split(","));
		}
	}

	@Override
	public String getElementValue(String key, String element) {
		// Returns null for a missing field without issuing HGET.
		if (mapElementExist(key, element)) {
			return getJedisCluster().hget(key, element);
		}
		return null;
	}

	/**
	 * Commands apply as soon as they are sent, so commit and rollback are no-ops.
	 */
	@Override
	public void commit() {
	}

	@Override
	public void rollback() {
	}

    /**
     * A factory failure is raised as an IpuException that carries its cause.
     */
    private JedisCluster getJedisCluster() {
        try {
            // The cluster client is looked up by cacheName each time it is needed.
            return RedisCacheFactory.getJedisCluster(cacheName);
        } catch (Exception e) {
            IpuUtility.error("获取redis连接失败", e);
            return null;
        }
    }
}
