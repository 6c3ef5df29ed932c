/*
 * Exercises JedisCache and RedisCacheFactory against live Redis servers that the settings name
 * single, sentinel and secured, plus the alias singleAlias. Results are checked both through the
 * cache and through a raw Jedis from the factory. Pub/sub tests use the subscribe helper, which
 * runs the blocking subscribe on its own thread and waits up to about 5 s for confirmation, and
 * QueueListener, which queues each message as channel=message.
 */
package com.ai.ipu.cache.redis.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.cache.redis.RedisCacheFactory;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisDataException;

/**
 * Runs against the plain server that the shipped settings name "single" (started by redis-servers.sh).
 */
public class JedisCacheTest {
	/**
	 * JUnit builds a new instance for each test method, so each test gets its own JedisCache for
	 * "single", while connections and pools come from the static factory.
	 */
	private final JedisCache cache = new JedisCache("single");

	@Test
	public void valuesByStringAndByteKeys() throws Exception {
		HashMap<String, Integer> value = new HashMap<String, Integer>();
		value.put("n", 1);
		assertTrue(cache.put("v:s", value));
		assertEquals(value, cache.get("v:s"));
		assertTrue(cache.keyExists("v:s"));
		assertTrue(cache.remove("v:s"));
		assertFalse(cache.keyExists("v:s"));
		assertNull(cache.get("v:s"));
		// An empty key reads as null rather than throwing.
		assertNull(cache.get(""));

		// With a byte[] key, get returns a byte[] equal to the bytes put, so the result can be
		// cast.
		assertTrue(cache.put("v:b".getBytes(), "raw".getBytes()));
		assertArrayEquals("raw".getBytes(), (byte[]) cache.get("v:b".getBytes()));
		assertTrue(cache.remove("v:b".getBytes()));
		// remove reports false when the key is already gone.
		assertFalse(cache.remove("v:b".getBytes()));
	}

	@Test
	public void keyOfAnotherTypeIsRefused() throws Exception {
		try {
			// Only String and byte[] keys are accepted; both the plain and the timed put throw
			// IpuException for an Integer or Long key.
			cache.put(1, "x");
			fail();
		} catch (IpuException e) {
			assertTrue(e.getMessage().contains("key只支持String和byte[]"));
		}
		try {
			cache.put(2L, "x", 10);
			fail();
		} catch (IpuException e) {
		}
	}

	@Test
	public void expiry() throws Exception {
		// A raw connection from the same thread reads the TTL directly from the server.
		Jedis jedis = RedisCacheFactory.getJedis("single");
		assertTrue(cache.put("e:k", "v", 100));
		long ttl = jedis.ttl("e:k");
		// TTL counts down in whole seconds, so just after a put with 100 it lies between 1 and
		// 100.
		assertTrue(ttl > 0 && ttl <= 100);
		assertEquals(Long.valueOf(1), cache.expire("e:k", 20));
		assertTrue(jedis.ttl("e:k") <= 20);
		assertEquals(Long.valueOf(1), cache.expireAt("e:k", System.currentTimeMillis() / 1000 + 500));
		assertTrue(jedis.ttl("e:k") > 20);
		// A time 1 s after the epoch is already past, so Redis deletes the key at once.
		cache.expireAt("e:k", 1);
		assertFalse(cache.keyExists("e:k"));
	}

	@Test
	public void counters() throws Exception {
		// Removing first makes incr start from a missing key, which Redis treats as 0: 0+1=1, then
		// 1+5=6.
		cache.remove("c:k");
		assertEquals(Long.valueOf(1), cache.incr("c:k"));
		assertEquals(Long.valueOf(6), cache.incrBy("c:k", 5));
		// The counter is kept as a decimal string, readable with a plain GET.
		assertEquals(Long.valueOf(6), Long.valueOf(RedisCacheFactory.getJedis("single").get("c:k")));
	}

	@Test
	public void hashes() throws Exception {
		cache.remove("h:k");
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("a", "1");
		map.put("c", "3");
		map.put("b", "2");
		assertTrue(cache.putMap("h:k", map));
		assertEquals(3, cache.getMapLens("h:k"));
		assertEquals(Arrays.asList("c", "b", "a"), new ArrayList<String>(cache.getMapKeys("h:k")));
		assertEquals(3, cache.getMapVals("h:k").size());
		// Values come back in the order the fields are asked: b then a gives 2, 1.
		assertEquals(Arrays.asList("2", "1"), cache.takeMapVals("h:k", "b", "a"));
		// For a hash that does not exist the result is empty.
		assertTrue(cache.takeMapVals("h:none", "a").isEmpty());

		assertTrue(cache.putMapElement("h:k", "d", "4"));
		// putMapElement returns true only when the field is new; overwriting d returns false, yet
		// the value still becomes 5.
		assertFalse(cache.putMapElement("h:k", "d", "5"));
		assertTrue(cache.mapElementExist("h:k", "d"));
		assertEquals("5", cache.getElementValue("h:k", "d"));
		assertNull(cache.getElementValue("h:k", "x"));

		assertTrue(cache.delMapElement("h:k", "d"));
		assertFalse(cache.mapElementExist("h:k", "d"));
		assertFalse(cache.delMapElement("h:k", "a", "b"));
		assertEquals(1, cache.getMapLens("h:k"));
	}

	@Test
	public void clearEmptiesTheDatabase() throws Exception {
		cache.put("x:1", "1");
		cache.put("x:2".getBytes(), "2".getBytes());
		// clear removes every key in the selected database, not only the two put here, so dbSize
		// drops to 0.
		cache.clear();
		assertEquals(Long.valueOf(0), RedisCacheFactory.getJedis("single").dbSize());
	}

	@Test
	public void publishReachesListenerOnAnotherThreadUntilUnsubscribed() throws Exception {
		final QueueListener listener = new QueueListener();
		Thread subscriber = subscribe(cache, listener, "p:ch");
		// publish returns how many subscribers received the message: 1, the helper's thread, for
		// both String and byte[] channels.
		assertEquals(Long.valueOf(1), cache.publish("p:ch", "one"));
		assertEquals(Long.valueOf(1), cache.publish("p:ch".getBytes(), "two".getBytes()));
		assertEquals("p:ch=one", listener.messages.poll(5, TimeUnit.SECONDS));
		assertEquals("p:ch=two", listener.messages.poll(5, TimeUnit.SECONDS));

		// Unsubscribing ends the blocking subscribe, so the helper thread closes its connection
		// and exits within the 5 s join.
		cache.unsubscribe("p:ch");
		subscriber.join(5000);
		assertFalse(subscriber.isAlive());
		try {
			// With no subscriber left, publish throws IpuException whose message names the
			// channel.
			cache.publish("p:ch", "three");
			fail();
		} catch (IpuException e) {
			assertTrue(e.getMessage().contains("p:ch"));
		}
	}

	@Test
	public void publishAndUnsubscribeRefuseBadChannels() throws Exception {
		// Refusals are return codes, not exceptions: -1 for a channel that is neither String nor
		// byte[], -2 for an empty channel, -3 for an empty message.
		assertEquals(Long.valueOf(-1), cache.publish(1, "m"));
		assertEquals(Long.valueOf(-2), cache.publish("", "m"));
		assertEquals(Long.valueOf(-2), cache.publish(new byte[0], "m".getBytes()));
		assertEquals(Long.valueOf(-3), cache.publish("b:ch", ""));
		assertEquals(Long.valueOf(-3), cache.publish("b:ch".getBytes(), new byte[0]));

		QueueListener listener = new QueueListener();
		Thread subscriber = subscribe(cache, listener, "b:known");
		try {
			// Unknown channels are listed in the given order, joined by commas; the known channel
			// between them is still unsubscribed, since the subscriber thread ends.
			cache.unsubscribe("b:x", "b:known", "b:y");
			fail();
		} catch (IpuException e) {
			assertTrue(e.getMessage().endsWith("没有订阅过b:x,b:y"));
		}
		subscriber.join(5000);
		assertFalse(subscriber.isAlive());
	}

	@Test
	public void connectionsPerThreadClosedAndReset() throws Exception {
		final Jedis jedis = RedisCacheFactory.getJedis("single");
		// Repeated calls on one thread return the same connection, while another thread gets a
		// different one.
		assertSame(jedis, RedisCacheFactory.getJedis("single"));
		final Jedis[] other = new Jedis[1];
		Thread thread = new Thread(() -> {
			try {
				other[0] = RedisCacheFactory.getJedis("single");
				RedisCacheFactory.closeAll();
			} catch (Exception e) {
			}
		});
		thread.start();
		thread.join();
		assertNotSame(jedis, other[0]);

		int active = RedisCacheFactory.getJedisPool("single").getNumActive();
		// The broken connection is disconnected and dropped; the next getJedis borrows a fresh
		// one, so the pool's active count ends where it started.
		RedisCacheFactory.closeBrokenResource("single", jedis);
		assertFalse(jedis.isConnected());
		Jedis fresh = RedisCacheFactory.getJedis("single");
		assertTrue(fresh.isConnected());
		assertEquals(active, RedisCacheFactory.getJedisPool("single").getNumActive());
		// After close the cache borrows again on its next call, so the put still succeeds.
		cache.close();
		assertTrue(cache.put("r:k", "v"));
		RedisCacheFactory.closeAll();

		JedisPool pool = RedisCacheFactory.getJedisPool("single");
		// resetRedis closes the old pool and the next lookup builds a new one; the data stays on
		// the server.
		RedisCacheFactory.resetRedis();
		assertTrue(pool.isClosed());
		assertNotSame(pool, RedisCacheFactory.getJedisPool("single"));
		assertEquals("v", cache.get("r:k"));
	}

	@Test
	public void resetWhileAnotherThreadBorrows() throws Exception {
		final List<Exception> errors = new ArrayList<Exception>();
		Thread borrower = new Thread(() -> {
			for (int i = 0; i < 300; i++) {
				try {
					cache.incr("rw:k");
					cache.close();
				} catch (Exception e) {
					errors.add(e);
				}
			}
		});
		borrower.start();
		// The main thread resets the factory over and over while the borrower runs 300 incr/close
		// rounds; no round may fail.
		while (borrower.isAlive()) {
			RedisCacheFactory.resetRedis();
		}
		// Comparing toString puts any collected exceptions into the failure message.
		assertEquals("[]", errors.toString());
	}

	@Test
	public void sentinelNamesTheMaster() throws Exception {
		JedisCache sentinel = new JedisCache("sentinel");
		assertTrue(sentinel.put("s:k", "v"));
		assertEquals("v", sentinel.get("s:k"));
		// Sentinel lookup must resolve the master to the server on port 6392.
		assertEquals(6392, RedisCacheFactory.getJedisSentinelPool("sentinel").getCurrentHostMaster().getPort());
	}

	@Test
	public void passwordServerReachedThroughAuth() throws Exception {
		JedisCache secured = new JedisCache("secured");
		assertTrue(secured.put("a:k", "v"));
		assertEquals("v", secured.get("a:k"));
		// A connection without a password gets NOAUTH, so the earlier success shows "secured"
		// authenticates.
		try (Jedis plain = new Jedis("127.0.0.1", 6391)) {
			plain.get("a:k");
			fail();
		} catch (JedisDataException e) {
			assertTrue(e.getMessage().startsWith("NOAUTH"));
		}
	}

	@Test
	public void aliasSharesItsCacheAndPool() throws Exception {
		// A write through the alias is read through "single", both names give one pool object, and
		// the alias still works after a reset rebuilds that pool.
		JedisCache alias = new JedisCache("singleAlias");
		assertTrue(alias.put("al:k", "v"));
		assertEquals("v", cache.get("al:k"));
		assertSame(RedisCacheFactory.getJedisPool("single"), RedisCacheFactory.getJedisPool("singleAlias"));
		RedisCacheFactory.resetRedis();
		assertEquals("v", alias.get("al:k"));
	}

	/** Subscribes on a new thread and returns once Redis has confirmed the subscription. */
	static Thread subscribe(final com.ai.ipu.cache.redis.RedisCache target, final AbstractPubSubListener listener,
			final String channel) throws Exception {
		Thread thread = new Thread(() -> {
			try {
				target.subscribe(listener, new String[] { channel });
				// Closing after subscribe returns releases this thread's connection.
				target.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		thread.start();
		// Polls every 10 ms up to 500 times, about 5 s, so that no message is published before the
		// subscription is active.
		for (int i = 0; i < 500 && !listener.isSubscribed(); i++) {
			Thread.sleep(10);
		}
		assertTrue(listener.isSubscribed());
		return thread;
	}

	static class QueueListener extends AbstractPubSubListener {
		final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();

		@Override
		public void onMessage(String channel, String message) {
			// One entry per message lets tests poll with a timeout in arrival order.
			messages.add(channel + "=" + message);
		}
	}
}
