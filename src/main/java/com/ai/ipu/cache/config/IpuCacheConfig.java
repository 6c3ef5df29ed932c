/*
 * Loads ipu-cache.properties from the class path once, when the class initialises, into one shared
 * Properties; an IOException aborts initialisation. Every attribute lookup first maps an alias to
 * its target cache, then reads the key cacheName.attr.
 */
package com.ai.ipu.cache.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 缓存配置，读取类路径上的ipu-cache.properties，键为：缓存名.配置项
 */
public class IpuCacheConfig {
	private static final Properties CONFIG = new Properties();

	static {
		try (InputStream in = IpuCacheConfig.class.getClassLoader().getResourceAsStream("ipu-cache.properties")) {
			CONFIG.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("读取ipu-cache.properties失败", e);
		}
	}

	/**
	 * 别名通过“别名.aliasOf”指向它的缓存，缓存名对应它自己
	 */
	public static String getFixedCacheName(String cacheName) {
		// Only one step is followed: if "a.aliasOf=b" and b has its own aliasOf entry, the result
		// is still b.
		return CONFIG.getProperty(cacheName + ".aliasOf", cacheName);
	}

	/**
	 * 缓存的配置项，未配置时返回null
	 */
	public static String getCacheAttr(String cacheName, String attr) {
		return CONFIG.getProperty(getFixedCacheName(cacheName) + "." + attr);
	}
}
