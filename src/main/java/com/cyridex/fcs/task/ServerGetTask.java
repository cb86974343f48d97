package com.cyridex.fcs.task;

import com.cyridex.fcs.cache.FcCache;
import com.cyridex.fcs.redis.RedisClient;

import org.apache.log4j.Logger;

/**
 * Run every 30 s by MainServer: copies the SGS address (host:port, no scheme) that another system
 * keeps in the Redis key "SGS#address" into FcCache.
 */
public class ServerGetTask implements Runnable {
	private static Logger logger = Logger.getLogger(ServerGetTask.class);

	public static final String SGS_ADDRESS_KEY = "SGS#address";

	@Override
	public void run() {
		// An exception escaping a scheduled task would cancel its later runs.
		try {
			String address = RedisClient.get(SGS_ADDRESS_KEY);
			FcCache.setSgsAddress(address);
			logger.info("SGS address:" + address);
		} catch (Exception e) {
			logger.error("ServerGetTask error", e);
		}
	}
}
