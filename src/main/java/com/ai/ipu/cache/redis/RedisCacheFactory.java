/*
 * Hands out Redis clients per configured cache name: single-node pools, sentinel pools and cluster
 * clients are each created once and kept in static maps keyed by IpuCacheConfig.getFixedCacheName.
 * getJedis picks the pool type from the configured client type and caches one connection per
 * thread and cache name, which closeJedis, closeAll and resetRedis release. A shared lock
 * serialises client creation in getJedis and getJedisCluster against resetRedis, which closes
 * every pool so later calls rebuild them from current configuration. A separate concurrent
 * registry maps "cacheName:channel" keys to pub/sub listeners.
 */
package com.ai.ipu.cache.redis;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.cache.config.IpuCacheConfig;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;
import com.ai.ipu.cache.util.IpuCacheUtil;
import com.google.common.base.Objects;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.jsoup.helper.StringUtil;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.jedis.util.Pool;

/**
 * <p>redis连接池工厂</p>
 */
public class RedisCacheFactory {
    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(RedisCacheFactory.class);
    /**
     * Guava HashBiMap also requires unique values: putting a pool already bound to another key
     * throws IllegalArgumentException, while re-putting the same key/value pair is allowed.
     */
    private static BiMap<String, JedisPool> pool = HashBiMap.create();
    private static BiMap<String, JedisCluster> cluster = HashBiMap.create();
    private static BiMap<String, JedisSentinelPool> sentinelPool = HashBiMap.create();
    /**
     * Reentrant lock held by getJedis, getJedisCluster and resetRedis.
     */
    private static ReentrantLock reLock = new ReentrantLock();
    /**
     * Per-thread map from fixed cache name to the connection this thread last borrowed; each
     * thread starts with an empty map.
     */
    private static final ThreadLocal<Map<String, Jedis>> jedisLocal = new ThreadLocal<Map<String, Jedis>>() {
        protected Map<String, Jedis> initialValue() {
            return new HashMap<>();
        }
    };
    /**
     * Listeners by cacheName:channel, shared by all threads: subscribe blocks its thread, so
     * publish and unsubscribe come from other threads.
     */
    private static final Map<String, AbstractPubSubListener> pubSubListeners = new ConcurrentHashMap<>();

    private RedisCacheFactory() {
    }

    /**
     * <p>
     * 功能描述: 获得cluster连接对象
     * </p>
     *
     * @param cacheName
     * @return {@link JedisCluster}
     * @throws Exception
     */
    public static JedisCluster getJedisCluster(String cacheName) throws Exception {
        // The lock makes threads asking at once share one cluster.
        reLock.lock();
        try {
            if (cluster.get(IpuCacheConfig.getFixedCacheName(cacheName)) == null) {
                cluster.put(IpuCacheConfig.getFixedCacheName(cacheName), createJedisCluster(cacheName));
            }
            return cluster.get(IpuCacheConfig.getFixedCacheName(cacheName));
        } finally {
            reLock.unlock();
        }
    }

    /**
     * <p>
     * 功能描述: 创建Cluster实例
     * </p>
     *
     * @param cacheName
     * @return {@link JedisCluster}
     * @throws Exception
     */
    public static JedisCluster createJedisCluster(String cacheName) throws Exception {
        // Each server entry must supply "ip" and a numeric "port"; a non-numeric port throws
        // NumberFormatException from Integer.parseInt.
        List<Map<String, String>> serverList = IpuCacheUtil.getServers(cacheName);
        Set<HostAndPort> nodes = new HashSet<HostAndPort>();
        for (int i = 0; i < serverList.size(); i++) {
            Map<String, String> server = serverList.get(i);
            nodes.add(new HostAndPort(server.get("ip"), Integer.parseInt(server.get("port"))));
        }
        JedisPoolConfig config = IpuCacheUtil.createPoolConfig(cacheName);
        // Defaults of 5000 ms and 3 attempts apply unless the configured text is non-blank; for
        // example, a configured so-timeout of "2000" gives 2000.
        int soTimeout = 5000;
        // 客户端超时时间配置
        int connTimeout = 5000;
        int maxAttempts = 3;

        String strSoTimeout = IpuCacheUtil.getSoTimeout(cacheName);
        String strConnTimeout = IpuCacheUtil.getConnTimeout(cacheName);
        String strMaxAttempts = IpuCacheUtil.getMaxAttempts(cacheName);

        if (!StringUtil.isBlank(strSoTimeout)) {
            soTimeout = Integer.parseInt(strSoTimeout);
        }
        if (!StringUtil.isBlank(strConnTimeout)) {
            connTimeout = Integer.parseInt(strConnTimeout);
        }
        if (!StringUtil.isBlank(strMaxAttempts)) {
            maxAttempts = Integer.parseInt(strMaxAttempts);
        }
        // 判断是否需要用户名密码
        String auth = IpuCacheUtil.getAuth(cacheName);
        JedisCluster jedisCluster;
        // A blank or null auth selects the constructor without a password.
        if (StringUtil.isBlank(auth)) {
            jedisCluster = new JedisCluster(nodes, connTimeout, soTimeout, maxAttempts, config);
        } else {
            jedisCluster = new JedisCluster(nodes, connTimeout, soTimeout, maxAttempts, auth, config);
        }
        return jedisCluster;
    }

    /**
     * <p>
     * 功能描述: 获得redis连接
     * </p>
     *
     * @param cacheName 缓存名称
     * @return {@link Jedis}
     * @throws Exception
     */
    public static Jedis getJedis(String cacheName) throws Exception {
        // Only checked when assertions are enabled (-ea); because the lock is reentrant, this
        // flags a nested call that would otherwise just lock again.
        assert (!reLock.isHeldByCurrentThread());
        reLock.lock();

        try {
            Jedis jedis = null;
            String jedisType = IpuCacheUtil.getClientType(cacheName);
            // 单机模式用JedisPool，否则用哨兵连接池
            Pool<Jedis> jedisPool;
            // Objects.equal is null-safe: only the exact value "Jedis" selects a single-node pool,
            // and anything else, including null, selects a sentinel pool.
            if (Objects.equal(jedisType, "Jedis")) {
                // Runs under reLock, so two threads calling getJedis cannot both create a pool for
                // the same cache.
                jedisPool = RedisCacheFactory.getJedisPool(cacheName);
            } else {
                jedisPool = RedisCacheFactory.getJedisSentinelPool(cacheName);
            }
            // The pool is looked up (and created if absent) even when a cached connection is then
            // reused.
            jedis = jedisLocal.get().get(IpuCacheConfig.getFixedCacheName(cacheName));
            // A cached connection is reused only while still connected. Otherwise it goes back to
            // its pool, and a connected one is borrowed and replaces it for this thread.
            if (null == jedis || !jedis.isConnected()) {
                if (null != jedis) {
                    jedis.close();
                }
                jedis = jedisPool.getResource();
                jedis.connect();
                jedisLocal.get().put(IpuCacheConfig.getFixedCacheName(cacheName), jedis);
            } else {
                jedis = jedisLocal.get().get(IpuCacheConfig.getFixedCacheName(cacheName));
            }
            return jedis;
        } finally {
            reLock.unlock();
        }
    }

    /**
     * <p>
     * 功能描述:获取线程池对象
     * </p>
     *
     * @param cacheName
     * @return {@link JedisPool}
     * @throws Exception
     */
    public static JedisPool getJedisPool(String cacheName) throws Exception {
        // No lock is taken here; only calls made through getJedis are serialised against other
        // getJedis callers and resetRedis.
        if (pool.get(IpuCacheConfig.getFixedCacheName(cacheName)) == null) {
            pool.put(IpuCacheConfig.getFixedCacheName(cacheName), createJedisPool(cacheName));
        }
        return pool.get(IpuCacheConfig.getFixedCacheName(cacheName));
    }

    /**
     * <p>
     * 功能描述: 创建redis线程池
     * </p>
     *
     * @param cacheName
     * @return {@link JedisPool}
     * @throws Exception
     */
    private static JedisPool createJedisPool(String cacheName) throws Exception {
        List<Map<String, String>> serverList = IpuCacheUtil.getServers(cacheName);
        // Only the first server entry is used; an empty list throws IndexOutOfBoundsException.
        Map<String, String> server = serverList.get(0);
        JedisPoolConfig config = IpuCacheUtil.createPoolConfig(cacheName);
        // 客户端超时时间配置
        int connTimeout = 5000;
        String strConnTimeout = IpuCacheUtil.getConnTimeout(cacheName);

        if (!StringUtil.isBlank(strConnTimeout)) {
            connTimeout = Integer.parseInt(strConnTimeout);
        }
        String host = server.get("ip");
        int port = Integer.parseInt(server.get("port"));
        // 判断是否需要用户名密码
        String auth = IpuCacheUtil.getAuth(cacheName);
        if (StringUtil.isBlank(auth)) {
            // The pool is stored here and again by getJedisPool under the same key; the BiMap
            // accepts that second put because key and value are identical.
            pool.put(IpuCacheConfig.getFixedCacheName(cacheName), new JedisPool(config, host, port, connTimeout));
        } else {
            pool.put(IpuCacheConfig.getFixedCacheName(cacheName), new JedisPool(config, host, port, connTimeout, auth));
        }
        return pool.get(IpuCacheConfig.getFixedCacheName(cacheName));

    }

    /**
     * <p>
     * 功能描述: 获取SentinelPool连接池
     * </p>
     *
     * @param cacheName
     * @return {@link JedisSentinelPool}
     * @throws Exception
     */
    public static JedisSentinelPool getJedisSentinelPool(String cacheName) throws Exception {
        if (sentinelPool.get(IpuCacheConfig.getFixedCacheName(cacheName)) == null) {
            sentinelPool.put(IpuCacheConfig.getFixedCacheName(cacheName), createJedisSentinelPool(cacheName));
        }
        return sentinelPool.get(IpuCacheConfig.getFixedCacheName(cacheName));
    }

    /**
     * <p>
     * 功能描述: 创建哨兵连接池
     * </p>
     *
     * @param cacheName
     * @return {@link JedisSentinelPool}
     * @throws Exception
     */
    private static JedisSentinelPool createJedisSentinelPool(String cacheName) throws Exception {
        List<Map<String, String>> serverList = IpuCacheUtil.getServers(cacheName);
        Set<String> sentinelSet = new HashSet<>();
        for (int i = 0; i < serverList.size(); i++) {
            Map<String, String> server = serverList.get(i);
            sentinelSet.add(server.get("ip") + ":" + server.get("port"));
        }
        JedisPoolConfig config = IpuCacheUtil.createPoolConfig(cacheName);
        // 客户端超时时间配置
        int connTimeout = 5000;
        String strConnTimeout = IpuCacheUtil.getConnTimeout(cacheName);
        if (!StringUtil.isBlank(strConnTimeout)) {
            connTimeout = Integer.parseInt(strConnTimeout);
        }
        // 判断是否需要用户名密码
        String auth = IpuCacheUtil.getAuth(cacheName);
        // Name of the master the sentinels monitor; JedisSentinelPool resolves the current master
        // through it.
        String mastername = IpuCacheUtil.getMasterName(cacheName);
        if (StringUtil.isBlank(auth)) {
            sentinelPool.put(IpuCacheConfig.getFixedCacheName(cacheName), new JedisSentinelPool(mastername, sentinelSet, config, connTimeout));
        } else {
            sentinelPool.put(IpuCacheConfig.getFixedCacheName(cacheName), new JedisSentinelPool(mastername, sentinelSet, config, connTimeout, auth));
        }
        return sentinelPool.get(IpuCacheConfig.getFixedCacheName(cacheName));
    }

    /**
     * <p>
     * 功能描述:关闭所有Local连接
     * </p>
     */
    public static void closeAll() {
        // Affects only the calling thread's connections; other threads' cached connections stay
        // open.
        for (Jedis jedis : jedisLocal.get().values()) {
            jedis.close();
        }
        // Removing the ThreadLocal value makes the next get() on this thread start with a fresh
        // empty map.
        jedisLocal.remove();
    }

    /**
     * <p>
     * 功能描述:关闭指定连接
     * </p>
     * 
     * @param jedis
     */
    public static void closeJedis(Jedis jedis) {
        String cacheName = "";
        try {
            // A HashMap's keySet and values iterate in the same order, so the two iterators
            // advance in step and pair each key with its connection.
            Iterator<Jedis> it = jedisLocal.get().values().iterator();
            Iterator<String> itCacheName = jedisLocal.get().keySet().iterator();
            while (it.hasNext()) {
                cacheName = itCacheName.next();
                if (Objects.equal(jedis, it.next())) {
                    break;
                }
                // Reset so that, when no entry matches, cacheName is "" and the removal in finally
                // leaves the map unchanged.
                cacheName = "";
            }
            if (jedis != null) {
                jedis.close();
            }
        } catch (Exception e) {
            // If close throws, the connection is shut down directly instead of going back to its
            // pool.
            closeBrokenResource(cacheName, jedis);
        } finally {
            // The thread's entry is dropped whether close succeeded or not, so getJedis borrows a
            // new connection next time.
            jedisLocal.get().remove(cacheName);
        }
    }

    /**
     * 关闭掉redis连接
     * 
     * @param cacheName
     * @param jedis
     */
    public static void closeBrokenResource(String cacheName, Jedis jedis) {
        // Delegates entirely to destroyJedis.
        destroyJedis(jedis);
    }

    /**
     * <p>
     * 功能描述: 断开连接
     * </p>
     *
     * @param jedis
     */
    public static void destroyJedis(Jedis jedis) {
        if (jedis != null) {
            try {
                // quit and disconnect are tried separately so that a failed QUIT still lets the
                // socket be closed; both failures are only logged.
                jedis.quit();
            } catch (Exception e) {
                LOGGER.error(">>> RedisCacheFactory-jedis.quit() : " + e);
            }
            try {

                jedis.disconnect();
            } catch (Exception e) {
                LOGGER.error(">>> RedisCacheFactory-jedis.disconnect() : " + e);
            }
        }
    }

    /**
     * <p>
     * 功能描述:刷新所有的连接
     * </p>
     */
    public static void resetRedis() {
        // 先清理连接
        closeAll();

        // Pools are closed before their maps are cleared, so later getters build new pools from
        // the current configuration. The lock keeps getJedis and getJedisCluster out meanwhile.
        reLock.lock();
        try {
            // Closing empties no pool map by itself; the clear afterwards is what forces the
            // getters to rebuild.
            if (!pool.isEmpty()) {
                for (Map.Entry<String, JedisPool> en : pool.entrySet()) {
                    en.getValue().close();
                }
                pool.clear();
            }
            if (!sentinelPool.isEmpty()) {
                for (Map.Entry<String, JedisSentinelPool> en : sentinelPool.entrySet()) {
                    en.getValue().close();
                }
                sentinelPool.clear();
            }
            // Cluster close failures are logged instead of propagated, and the map is cleared
            // either way.
            try {
                if (!cluster.isEmpty()) {
                    for (Map.Entry<String, JedisCluster> en : cluster.entrySet()) {
                        en.getValue().close();
                    }
                }
            } catch (Exception e) {
                LOGGER.error(">>> RedisCacheFactory-cluster.close() : " + e);
            }
            cluster.clear();
        } finally {
            reLock.unlock();
        }

    }

    /**
     * 添加缓存监听时的实例,注意：对于订阅对象需要预先指定
     * 
     * @param cacheName
     * @param strChannel
     * @param pubSubListener
     */
    public static void addPubSubListener(String cacheName, String strChannel, AbstractPubSubListener pubSubListener) {
        // For cacheName "orders" and channel "news" the key is "orders:news".
        StringBuffer subscribeId = new StringBuffer();
        /**
         * 对于缓存对象而言，在cacheName是可以通用的。但是对于redis的订阅，
         * 为了保证在同一个进程内同一个通道名对应一个订阅实例， 这里需要对cacheName和strChannel拼接，保证
         * 在同一个进程(一个jvm)内相同的通道名只会对应一个订阅实例。
         */
        subscribeId.append(cacheName).append(":").append(strChannel);
        try {

            // A second put for the same key replaces the earlier listener. ConcurrentHashMap
            // rejects a null listener with NullPointerException, which is caught and printed here.
            pubSubListeners.put(subscribeId.toString(), pubSubListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据目标查找相对应的处理类实例
     * 
     * @param cacheName
     * @param strChannel
     * @return
     */
    public static AbstractPubSubListener getPubSubListener(String cacheName, String strChannel) {
        StringBuffer subscribeId = new StringBuffer();
        subscribeId.append(cacheName).append(":").append(strChannel);
        try {

            // Returns null when no listener is registered for this key.
            return pubSubListeners.get(subscribeId.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Removes the listener stored under the same "cacheName:channel" key; removing an absent key
     * does nothing.
     */
    public static void removePubSubListener(String cacheName, String strChannel) {
        StringBuffer subscribeId = new StringBuffer();
        subscribeId.append(cacheName).append(":").append(strChannel);
        try {
            pubSubListeners.remove(subscribeId.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
