/*
 * Starts the FCS server's listeners: an HTTP listener on the "port" property and an HTTPS listener
 * on "https.port". Each method builds its own boss group of one thread and worker group of four.
 * PropertyUtil.init must run first, because the port comes from it, and a missing port reads as 0.
 */
package com.cyridex.fcs.netty;

import com.cyridex.fcs.common.PropertyUtil;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import org.apache.log4j.Logger;

public class NettyServer {
	private static Logger logger = Logger.getLogger(NettyServer.class);

	public static void initNetty() {

		int port = PropertyUtil.getPropertyAsInt("port");
		EventLoopGroup bossGroup = new NioEventLoopGroup(1);
		EventLoopGroup workGroup = new NioEventLoopGroup(4);
		ServerBootstrap bootstrap = new ServerBootstrap();
		try {
			bootstrap.group(bossGroup, workGroup)
					.channel(NioServerSocketChannel.class)
					.childHandler(new SgsServerInitializer())
					.option(ChannelOption.SO_BACKLOG, 128)
					.childOption(ChannelOption.SO_KEEPALIVE, true)
					.childOption(ChannelOption.TCP_NODELAY, true);
			// sync() blocks until the bind finishes and rethrows a bind failure, such as a port
			// already in use, into the catch below.
			bootstrap.bind(port).sync();
			logger.info("FCS Server start succeed:" + port);

		} catch (Exception e) {
			logger.error("FCS server start failed:" + port + ")."
					+ e.getMessage(), e);
			// A failed start logs and then ends the whole process with exit status 0.
			System.exit(0);
		}
	}

	public static void initNettyHttps(){
		int port = PropertyUtil.getPropertyAsInt("https.port");
		EventLoopGroup bossGroup = new NioEventLoopGroup(1);
		EventLoopGroup workGroup = new NioEventLoopGroup(4);
		ServerBootstrap bootstrap = new ServerBootstrap();
		try {
			bootstrap.group(bossGroup, workGroup)
					.channel(NioServerSocketChannel.class)
					.childHandler(new HttpsSgsServerInitializer())
					.option(ChannelOption.SO_BACKLOG, 128)
					.childOption(ChannelOption.SO_KEEPALIVE, true)
					.childOption(ChannelOption.TCP_NODELAY, true);
			bootstrap.bind(port).sync();
			logger.info("FCS Server start succeed:" + port);
		} catch (Exception e) {
			logger.error("FCS server start failed:" + port + ")."
					+ e.getMessage(), e);
			System.exit(0);
		}
		
	}
}
