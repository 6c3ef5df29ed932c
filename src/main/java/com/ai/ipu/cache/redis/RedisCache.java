/*
 * Keeps a per-cacheName record of which channels have a pub/sub listener, stored in the
 * process-wide registry in RedisCacheFactory under the key "cacheName:channel". subscribe adds a
 * listener only when none is registered yet, publish only checks that one is registered, and
 * unsubscribe detaches and deregisters listeners.
 */
package com.ai.ipu.cache.redis;

import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;

import org.jsoup.helper.StringUtil;

public abstract class RedisCache implements IRedisCache {
   /**
    * Prefix of every listener key this class builds; all three methods read it, so subclasses must
    * set it before calling them.
    */
   protected String cacheName;

    /**
     * 取消订阅
     * 
     * @param channels 要取消订阅的通道名称数组
     *            取消订阅之前需要确认是否订阅过
     * @throws Exception
     */
    @Override
	public void unsubscribe(String... channels) throws Exception {
        // Collects the channels that had no listener. For channels a, b, c where only b is
        // registered, the text is "a,c": the comma is skipped only for the last array element.
        StringBuffer couldUnsubscribe = new StringBuffer();
        int i = 0;
        for (String strChannel : channels) {
            i++;
            AbstractPubSubListener pubSub = RedisCacheFactory.getPubSubListener(cacheName, strChannel);
            if (pubSub != null) {
                pubSub.unsubscribe(strChannel);
                RedisCacheFactory.removePubSubListener(cacheName, strChannel);
            } else {
                if (i < channels.length) {
                    couldUnsubscribe.append(strChannel).append(",");
                } else {
                    couldUnsubscribe.append(strChannel);
                }
            }
        }

        // Registered channels in the same call are already unsubscribed and deregistered before
        // this throws. An empty array builds nothing and returns normally.
        if (!StringUtil.isBlank(couldUnsubscribe.toString())) {
            throw new IpuException("取消订阅失败。没有订阅过" + couldUnsubscribe.toString());
        }
    }

    /**
     * 订阅频道消息
     * 
     * @param listener 消息处理类
     * @param strChannel 要订阅的通道名称
     * @return 尚未订阅过时返回该通道名称，已订阅过则返回null
     */
    public String subscribe(AbstractPubSubListener listener, String strChannel) {
        String couldSubscribe = null;

        // Only the first listener for a channel is kept; a repeat call returns null and leaves the
        // earlier listener in place.
        AbstractPubSubListener pubSub = RedisCacheFactory.getPubSubListener(cacheName, strChannel);
        if (pubSub == null) {
            couldSubscribe = strChannel;
            RedisCacheFactory.addPubSubListener(cacheName, strChannel, listener);
        }

        return couldSubscribe;
    }

    /**
     * 发布消息到指定的通道 在调用订阅之前需要确认订阅实例是否已经存在
     * 
     * @param strChannel
     * @return 已存在订阅实例时返回该通道名称，否则返回null
     * @throws Exception
     */
    public String publish(String strChannel) throws Exception {
        String couldPush = null;

        // Only looks up the registry; nothing is sent to Redis here.
        AbstractPubSubListener pubSub = RedisCacheFactory.getPubSubListener(cacheName, strChannel);
        if (pubSub != null) {
            couldPush = strChannel;
        }

        return couldPush;
    }
}
