/*
 * Writes a value through JedisCache and reads it back, then runs a subscriber on a second thread
 * and publishes two messages to it. The main thread polls isSubscribed before publishing, because
 * Redis does not keep messages for a subscription that is not yet active, then waits on a latch of
 * 2 for both deliveries. Unsubscribing ends the blocking subscribe, so the subscriber closes its
 * connection and exits, and resetRedis then closes the factory's pools.
 */
package com.ai.ipu.cache.example;

import com.ai.ipu.cache.redis.RedisCacheFactory;
import com.ai.ipu.cache.redis.impl.JedisCache;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;

import java.util.concurrent.CountDownLatch;

/**
 * Example: a value and two messages through the cache "single" of the shipped settings.
 */
public class CacheExample {
	public static void main(String[] args) throws Exception {
		final JedisCache cache = new JedisCache("single");
		cache.put("example:greeting", "你好, Redis");
		System.out.println("read: " + cache.get("example:greeting"));

		final CountDownLatch received = new CountDownLatch(2);
		final AbstractPubSubListener listener = new AbstractPubSubListener() {
			@Override
			public void onMessage(String channel, String message) {
				System.out.println("received on " + channel + ": " + message);
				received.countDown();
			}
		};
		Thread subscriber = new Thread(() -> {
			try {
				cache.subscribe(listener, new String[] { "example:news" });
				cache.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		subscriber.start();
		while (!listener.isSubscribed()) {
			Thread.sleep(10);
		}
		cache.publish("example:news", "first message");
		cache.publish("example:news", "second message");
		received.await();
		cache.unsubscribe("example:news");
		subscriber.join();
		System.out.println("unsubscribed");
		RedisCacheFactory.resetRedis();
	}
}
