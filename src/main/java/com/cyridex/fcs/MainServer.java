/*
 * Starts the server: loads properties, initialises the Redis client, schedules a periodic
 * ServerGetTask, builds two shared worker pools and then starts the plain and HTTPS Netty
 * listeners. BusinessFlow reads the two public static pools to run request preparation and
 * response sending.
 */
package com.cyridex.fcs;

import com.cyridex.fcs.common.PropertyUtil;
import com.cyridex.fcs.netty.NettyServer;
import com.cyridex.fcs.redis.RedisClient;
import com.cyridex.fcs.task.ServerGetTask;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class MainServer {
	private static Logger logger = Logger.getLogger(MainServer.class);

	public static ThreadPoolExecutor requestThreadPool = null;
	public static ThreadPoolExecutor responseThreadPool = null;

	public static void initThreadPool() {
		// Both pools run exactly four threads. Once the 1048576-slot queue is full, AbortPolicy
		// makes execute throw RejectedExecutionException rather than block the caller.
		requestThreadPool = new ThreadPoolExecutor(4, 4, 1000, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1048576),
				new ThreadPoolExecutor.AbortPolicy());

		responseThreadPool = new ThreadPoolExecutor(4, 4, 1000, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1048576),
				new ThreadPoolExecutor.AbortPolicy());
	}

	private static void initTimer() {

		ScheduledExecutorService schedule = Executors.newSingleThreadScheduledExecutor();
		// The first run is after 1 second and later runs follow every 30 seconds, all on the
		// scheduler's single thread.
		schedule.scheduleAtFixedRate(new ServerGetTask(), 1, 30, TimeUnit.SECONDS);
	}

	public static void main(String[] args) {

		PropertyUtil.init();
		RedisClient.init();
		initTimer();
		// The pools are built before Netty starts because BusinessFlow uses them without a null
		// check as soon as a request is handled.
		initThreadPool();
		NettyServer.initNetty();
		NettyServer.initNettyHttps();
	}

}
