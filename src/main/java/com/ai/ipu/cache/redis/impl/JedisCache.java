/*
 * Implements the RedisCache operations on a single Jedis connection, fetched from
 * RedisCacheFactory by cacheName on every operation. Values under String keys go through the
 * shared SERIALIZER, while byte[] keys store and return raw bytes, so a value must be read back
 * with the same key type it was written with. The hash helpers wrap the Redis hash commands and
 * turn their status or count replies into booleans. Publishing to a String channel throws unless
 * the base class's publish lookup returns a non-empty value, and subscribing forwards only the
 * channels the base class's subscribe accepts.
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

import redis.clients.jedis.Jedis;

/**
 * 基于Jedis的redis缓存封装核心类
 */
@SuppressWarnings("unchecked")
public class JedisCache extends RedisCache {
	/**
	 * Shared by every instance; put uses it to turn values into bytes for String keys, and get
	 * uses it to turn them back into objects.
	 */
	protected static final ISerializable SERIALIZER = new DefaultSerializable();

	public JedisCache(String cacheName) {
		this.cacheName = cacheName;
	}

	@Override
	public boolean put(Object key, Object value) throws Exception {
		// Stays empty when the key type is unsupported or the write fails, and the final check
		// treats that as failure.
		String result = "";
		try {
			if (key instanceof String) {
				result = getJedis().set(key.toString().getBytes(), SERIALIZER.encode(value));
			} else if (key instanceof byte[]) {
				// Raw path: the value is cast to byte[] and stored without serialization, so get
				// with a byte[] key returns these same bytes.
				result = getJedis().set((byte[]) key, (byte[]) value);
			} else {
				IpuUtility.error("key只支持String和byte[]，保存数据到缓存操作失败");
			}
		} catch (NullPointerException e) {
			// An empty String key gets its own message, logged before the generic value message.
			if (key instanceof String && StringUtil.isEmpty((String) key)) {
				IpuUtility.error("由于key值为空，导致保存数据到缓存操作失败", e);
			}
			IpuUtility.error("由于value值为空，导致保存数据到缓存操作失败", e);
		}

		// Redis replies OK to a successful SET, so any other reply, including the empty default,
		// yields false.
		if ("OK".equalsIgnoreCase(result)) {
			return true;
		}
		return false;
	}

	@Override
	public Object get(Object key) throws Exception {
		if (key instanceof String) {
			if (StringUtil.isEmpty((String) key)) {
				return null;
			}
			// The existence check comes first, so decode is only called for keys that exist and a
			// missing key returns null.
			if (keyExists((String) key)) {
				return SERIALIZER.decode(getJedis().get(key.toString().getBytes()));
			}
		} else if (key instanceof byte[]) {
			// byte[] keys bypass the serializer, as they do in put.
			return getJedis().get((byte[]) key);
		}
		return null;
	}

	@Override
	public boolean remove(Object key) throws Exception {
		long result = -1L;
		if (key instanceof String) {
			result = getJedis().del((String) key);
		} else if (key instanceof byte[]) {
			result = getJedis().del((byte[]) key);
		}
		// DEL returns the number of keys removed, so true means exactly one key was deleted; an
		// unsupported key type leaves -1 and yields false.
		return result == 1L;
	}

	@Override
	public void clear() throws Exception {
		// FLUSHDB empties the whole selected Redis database, not only the keys written through
		// this cache.
		getJedis().flushDB();
	}

	@Override
	public boolean keyExists(String cacheKey) {
		try {
			// A disconnected client reports the key as absent without sending the command.
			if (!getJedis().isConnected()) {
				return false;
			}
			return getJedis().exists(cacheKey);
		} catch (Exception e) {
			// On any failure the connection is sent QUIT and then handed back through close;
			// errors from either step are swallowed, so the caller only sees false.
			try {
				getJedis().quit();
			} catch (Exception e1) {
			}
			try {
				close();
			} catch (Exception e1) {
			}
			return false;
		}
	}

	public boolean keyExists(byte[] cacheKey) {
		try {
			if (!getJedis().isConnected()) {
				return false;
			}
			return getJedis().exists(cacheKey);
		} catch (Exception e) {
			try {
				getJedis().quit();
			} catch (Exception e1) {
			}
			try {
				close();
			} catch (Exception e1) {
			}
			return false;
		}
	}

	@Override
	public Long incr(String key) {
		return getJedis().incr(key);
	}

	@Override
	public Long incrBy(String key, long step) {
		return getJedis().incrBy(key, step);
	}

	@Override
	public Long expire(String key, int timeoutSeconds) {
		return getJedis().expire(key, timeoutSeconds);
	}

	@Override
	public Long expireAt(String key, long millisSeconds) {
		return getJedis().expireAt(key, millisSeconds);
	}

	@Override
	public boolean put(Object key, Object value, int timeoutSeconds) throws Exception {
		String result = "";
		try {
			if (key instanceof String) {
				// SETEX stores the value and its time-to-live in seconds in a single command.
				result = getJedis().setex(key.toString().getBytes(), timeoutSeconds, SERIALIZER.encode(value));
			} else if (key instanceof byte[]) {
				result = getJedis().setex((byte[]) key, timeoutSeconds, (byte[]) value);
			} else {
				IpuUtility.error("key只支持String和byte[]，保存数据到缓存操作失败");
			}
		} catch (NullPointerException e) {
			if (key instanceof String && StringUtil.isEmpty((String) key)) {
				IpuUtility.error("由于key值为空，导致保存数据到缓存操作失败", e);
			}
			IpuUtility.error("由于value值为空，导致保存数据到缓存操作失败", e);
		}

		if ("OK".equalsIgnoreCase(result)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean putMap(String key, Map<String, String> map) {
		String result = getJedis().hmset(key, map);
		if ("OK".equalsIgnoreCase(result)) {
			return true;
		}
		return false;
	}

	@Override
	public long getMapLens(String key) {
		return getJedis().hlen(key);
	}

	@Override
	public Set<String> getMapKeys(String key) {
		// Copies the hash's field names into a TreeSet in reverse order, so fields b, a, c come
		// back as c, b, a.
		Set<String> result = new TreeSet<String>(new DescendingComparator());
		result.addAll(getJedis().hkeys(key));
		return result;
	}

	@Override
	public List<String> getMapVals(String key) {
		return getJedis().hvals(key);
	}

	@Override
	public List<String> takeMapVals(String key, String... fields) {
		// A missing hash returns an empty list without sending HMGET.
		if (keyExists(key)) {
			return getJedis().hmget(key, fields);
		}
		return new ArrayList<String>();
	}

	@Override
	public boolean delMapElement(String key, String... elements) {
		long result = getJedis().hdel(key, elements);
		// HDEL returns a count of removed fields, so deleting two existing fields gives 2 and
		// reports false; only a count of exactly one is true.
		return result == 1L;
	}

	@Override
	public boolean putMapElement(String key, String element, String value) {
		long result = getJedis().hset(key, element, value);
		// HSET returns 1 for a new field and 0 when it overwrites an existing one, so updating a
		// field reports false.
		return result == 1L;
	}

	@Override
	public boolean mapElementExist(String key, String element) {
		return getJedis().hexists(key, element);
	}

	/**
	 * Reverses the natural String order for getMapKeys.
	 */
	class DescendingComparator implements Comparator<String> {
		@Override
		public int compare(String o1, String o2) {
			return o2.compareTo(o1);
		}
	}

	@Override
	public void close() throws Exception {
		// Hands the connection back to the factory; the next operation fetches a connection again
		// through getJedis.
		RedisCacheFactory.closeJedis(getJedis());
	}

	@Override
	public Long publish(Object channel, Object message) throws Exception {
		// Return codes are -2 for an empty channel, -3 for an empty message and -1 for a channel
		// that is neither String nor byte[]; otherwise the result is the Redis receiver count.
		if (channel instanceof String) {
			if (StringUtil.isEmpty((String) channel)) {
				return -2L;
			} else if (StringUtil.isEmpty((String) message)) {
				return -3L;
			} else if (StringUtil.isEmpty(super.publish((String) channel))) {
				throw new IpuException("没有订阅" + channel + "！请订阅后再发布消息！");
			} else {
				return getJedis().publish((String) channel, (String) message);
			}
		} else if (channel instanceof byte[]) {
			if (!ArrayUtil.isEmpty((byte[]) channel)) {
				if (!ArrayUtil.isEmpty((byte[]) message)) {
					return getJedis().publish((byte[]) channel, (byte[]) message);
				} else {
					return -3L;
				}
			} else {
				return -2L;
			}
		}
		return -1L;
	}

	@Override
	public void subscribe(final AbstractPubSubListener listener, String... channels) throws Exception {
		// Joins with commas only the channels for which the base class's subscribe returned a
		// non-empty name. For channels a, b, c where b returns empty, the buffer becomes a,c; if c
		// were the empty one it would be a, and split drops the trailing empty entry.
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
			// Jedis subscribe blocks the calling thread and passes messages to the listener until
			// it unsubscribes.
			getJedis().subscribe(listener, couldSubscribe.toString().split(","));
		}
	}

	@Override
	public String getElementValue(String key, String element) {
		// HEXISTS is checked first, so an absent field returns an explicit null.
		if (mapElementExist(key, element)) {
			return getJedis().hget(key, element);
		}
		return null;
	}

	@Override
	public void commit() {
	}

	@Override
	public void rollback() {
	}

	/**
	 * A factory failure is raised as an IpuException that carries its cause.
	 */
	protected Jedis getJedis() {
		try {
			// The connection bound to cacheName is requested anew on every call.
			return RedisCacheFactory.getJedis(cacheName);
		} catch (Exception e) {
			IpuUtility.error("获取redis连接失败", e);
			return null;
		}
	}
}
