/*
 * Wraps one static JedisPool with one static method per Redis command the server uses: set add
 * with expiry, set remove, key delete, string get and set, set members and hash read. init must
 * run before any other call, because every method calls pool.getResource() and pool stays null
 * until init. Jedis exceptions reach the caller, but only after the connection has gone back to
 * the pool.
 */
package com.cyridex.fcs.redis;

import com.cyridex.fcs.common.PropertyUtil;

import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Each call borrows a connection from pool and gives it back in finally.
 */
public class RedisClient {
	private static Logger logger = Logger.getLogger(RedisClient.class);

	public static JedisPool pool = null;

	public static void init() {
		String host = PropertyUtil.getProperty("redis.host");
		int port = PropertyUtil.getPropertyAsInt("redis.port");
		pool = new JedisPool(new JedisPoolConfig(), host, port);
		logger.info("Redis pool created:" + host + ":" + port);
	}

	/**
	 * jedis is still null only when getResource threw before assignment, and then there is nothing
	 * to return.
	 */
	private static void release(Jedis jedis) {
		if (jedis != null)
			pool.returnResource(jedis);
	}

	public static void sadd(String key, String member, int expireSeconds) {
		Jedis jedis = null;
		try {
			jedis = pool.getResource();
			jedis.sadd(key, member);
			// Every add resets the whole key's time to live, so the set expires relative to its
			// latest member, not per member. For example, with 86400 s, a member added 23 hours
			// after the first keeps the set until 47 hours.
			jedis.expire(key, expireSeconds);
		} finally {
			release(jedis);
		}
	}

	public static void srem(String key, String member) {
		Jedis jedis = null;
		try {
			jedis = pool.getResource();
			jedis.srem(key, member);
		} finally {
			release(jedis);
		}
	}

	public static void delKey(String key) {
		Jedis jedis = null;
		try {
			jedis = pool.getResource();
			jedis.del(key);
		} finally {
			release(jedis);
		}
	}

	public static String get(String key) {
		Jedis jedis = null;
		try {
			jedis = pool.getResource();
			return jedis.get(key);
		} finally {
			release(jedis);
		}
	}

	public static void set(String key, String value) {
		Jedis jedis = null;
		try {
			jedis = pool.getResource();
			jedis.set(key, value);
		} finally {
			release(jedis);
		}
	}

	public static Set<String> getSetList(String key) {
		Jedis jedis = null;
		try {
			jedis = pool.getResource();
			return jedis.smembers(key);
		} finally {
			release(jedis);
		}
	}

	public static Map<String, String> hgetallValue(String key) {
		Jedis jedis = null;
		try {
			jedis = pool.getResource();
			return jedis.hgetAll(key);
		} finally {
			release(jedis);
		}
	}
}
