/*
 * Makes onMessage abstract so every listener must handle messages; the other JedisPubSub callbacks
 * keep their inherited behaviour.
 */
package com.ai.ipu.cache.redis.listener;

import redis.clients.jedis.JedisPubSub;

/**
 * 订阅消息处理类，使用者继承并实现onMessage
 */
public abstract class AbstractPubSubListener extends JedisPubSub {
	@Override
	public abstract void onMessage(String channel, String message);
}
