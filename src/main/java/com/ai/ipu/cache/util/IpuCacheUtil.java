/*
 * Turns the per-cache settings read by IpuCacheConfig into connection inputs: a parsed server
 * list, a JedisPoolConfig, and raw strings for timeouts, attempts, password, master name and
 * client type. Every lookup goes through alias resolution, so an alias reads its target's
 * settings.
 */
package com.ai.ipu.cache.util;

import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.cache.config.IpuCacheConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.JedisPoolConfig;

/**
 * 读取缓存配置的工具类，未配置的项返回null
 */
public class IpuCacheUtil {
	/**
	 * servers配置为逗号分隔的ip:port，未知的缓存没有服务器
	 */
	public static List<Map<String, String>> getServers(String cacheName) {
		List<Map<String, String>> servers = new ArrayList<Map<String, String>>();
		String strServers = IpuCacheConfig.getCacheAttr(cacheName, "servers");
		if (StringUtil.isEmpty(strServers)) {
			return servers;
		}
		// Each entry is trimmed, then split at ':', e.g. "h1:7000, h2:7001" gives {ip=h1,
		// port=7000} and {ip=h2, port=7001}; an entry without a colon throws
		// ArrayIndexOutOfBoundsException.
		for (String strServer : strServers.split(",")) {
			String[] ipPort = strServer.trim().split(":");
			Map<String, String> server = new HashMap<String, String>();
			server.put("ip", ipPort[0]);
			server.put("port", ipPort[1]);
			servers.add(server);
		}
		return servers;
	}

	public static JedisPoolConfig createPoolConfig(String cacheName) {
		JedisPoolConfig config = new JedisPoolConfig();
		String maxTotal = IpuCacheConfig.getCacheAttr(cacheName, "maxTotal");
		String maxIdle = IpuCacheConfig.getCacheAttr(cacheName, "maxIdle");
		String minIdle = IpuCacheConfig.getCacheAttr(cacheName, "minIdle");
		// Only configured items override the JedisPoolConfig defaults; a non-numeric value throws
		// NumberFormatException.
		if (!StringUtil.isEmpty(maxTotal)) {
			config.setMaxTotal(Integer.parseInt(maxTotal));
		}
		if (!StringUtil.isEmpty(maxIdle)) {
			config.setMaxIdle(Integer.parseInt(maxIdle));
		}
		if (!StringUtil.isEmpty(minIdle)) {
			config.setMinIdle(Integer.parseInt(minIdle));
		}
		return config;
	}

	/**
	 * This and the getters below return the raw string, or null when the item is not configured,
	 * leaving parsing and defaults to the caller.
	 */
	public static String getSoTimeout(String cacheName) {
		return IpuCacheConfig.getCacheAttr(cacheName, "soTimeout");
	}

	public static String getConnTimeout(String cacheName) {
		return IpuCacheConfig.getCacheAttr(cacheName, "connTimeout");
	}

	public static String getMaxAttempts(String cacheName) {
		return IpuCacheConfig.getCacheAttr(cacheName, "maxAttempts");
	}

	public static String getAuth(String cacheName) {
		return IpuCacheConfig.getCacheAttr(cacheName, "auth");
	}

	public static String getMasterName(String cacheName) {
		return IpuCacheConfig.getCacheAttr(cacheName, "masterName");
	}

	public static String getClientType(String cacheName) {
		return IpuCacheConfig.getCacheAttr(cacheName, "clientType");
	}
}
