/*
 * Runs the same kinds of checks against JedisClusterCache on the three-node cluster named
 * "cluster": values under many keys, hashes, counters, pub/sub through the subscribe helper and
 * QueueListener of JedisCacheTest, creation of the shared cluster object under contention, and the
 * refusal of clear.
 */
package com.ai.ipu.cache.redis.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.ai.ipu.cache.redis.RedisCacheFactory;

import redis.clients.jedis.JedisCluster;

/**
 * Runs against the 3-node cluster that the shipped settings name "cluster" (started by redis-servers.sh).
 */
public class JedisClusterCacheTest {
	private final JedisClusterCache cache = new JedisClusterCache("cluster");

	@Test
	public void valuesHashesAndCounters() throws Exception {
		for (int i = 0; i < 10; i++) {
			assertTrue(cache.put("cv:" + i, i));
		}
		for (int i = 0; i < 10; i++) {
			// i is boxed, so get must return an equal Integer.
			assertEquals(i, cache.get("cv:" + i));
		}
		assertTrue(cache.put("cv:b".getBytes(), "raw".getBytes()));
		assertArrayEquals("raw".getBytes(), (byte[]) cache.get("cv:b".getBytes()));
		assertTrue(cache.remove("cv:0"));
		assertFalse(cache.keyExists("cv:0"));

		cache.remove("ch:k");
		Map<String, String> map = new HashMap<String, String>();
		map.put("x", "1");
		map.put("z", "3");
		map.put("y", "2");
		assertTrue(cache.putMap("ch:k", map));
		assertEquals(Arrays.asList("z", "y", "x"), Arrays.asList(cache.getMapKeys("ch:k").toArray()));
		assertEquals("2", cache.getElementValue("ch:k", "y"));

		// Removing first makes the counter start from 0: 0+1=1, then 1+3=4.
		cache.remove("cc:k");
		assertEquals(Long.valueOf(1), cache.incr("cc:k"));
		assertEquals(Long.valueOf(4), cache.incrBy("cc:k", 3));
	}

	@Test
	public void publishReachesListenerOnAnotherThread() throws Exception {
		JedisCacheTest.QueueListener listener = new JedisCacheTest.QueueListener();
		Thread subscriber = JedisCacheTest.subscribe(cache, listener, "cp:ch");
		// The count is only checked to be non-negative, since in a cluster PUBLISH counts
		// subscribers on the node that received it; delivery is checked through the listener.
		assertTrue(cache.publish("cp:ch", "hello") >= 0);
		assertEquals("cp:ch=hello", listener.messages.poll(5, TimeUnit.SECONDS));
		cache.unsubscribe("cp:ch");
		subscriber.join(5000);
		assertFalse(subscriber.isAlive());
	}

	@Test
	public void threadsAskingAtOnceShareOneCluster() throws Exception {
		// Resetting first leaves no cluster object, so the four threads race to create one.
		RedisCacheFactory.resetRedis();
		final Set<JedisCluster> clusters = Collections.synchronizedSet(new HashSet<JedisCluster>());
		// The barrier releases all four threads at once, making the calls overlap as much as
		// possible.
		final CyclicBarrier barrier = new CyclicBarrier(4);
		Thread[] threads = new Thread[4];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread(() -> {
				try {
					barrier.await();
					clusters.add(RedisCacheFactory.getJedisCluster("cluster"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			threads[i].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		// A singleton set means all four threads got the same instance, and it is the one the
		// factory still hands out afterwards.
		assertEquals(Collections.singleton(RedisCacheFactory.getJedisCluster("cluster")), clusters);
	}

	@Test
	public void clearIsRefused() throws Exception {
		try {
			cache.clear();
			fail();
		} catch (Exception e) {
			// clear throws with this exact message instead of emptying the nodes.
			assertEquals("集群不支持clear", e.getMessage());
		}
	}
}
