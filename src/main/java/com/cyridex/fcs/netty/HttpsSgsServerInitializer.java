/*
 * Builds each accepted HTTPS connection's Netty pipeline, with TLS on the outside and the business
 * handler last.
 */
package com.cyridex.fcs.netty;

import com.cyridex.fcs.netty.handler.RequestHandler;
import com.cyridex.fcs.ssl.SSLContextFactory;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.stream.ChunkedWriteHandler;

import javax.net.ssl.SSLEngine;

public class HttpsSgsServerInitializer  extends ChannelInitializer<SocketChannel>  {

	@Override
	public void initChannel(SocketChannel ch) {
		// Handlers run in the order they are added. TLS must come first so the HTTP decoder sees
		// plaintext.
		ChannelPipeline p = ch.pipeline();

		// HTTPS加密
		SSLEngine sslEngine = null;

		try {
			// Each channel gets its own SSLEngine, since an engine holds the state of one session.
			sslEngine = SSLContextFactory.getSslContext().createSSLEngine();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (null != sslEngine) {
			// 服务器模式
			sslEngine.setUseClientMode(false);
		}

		p.addLast(new SslHandler(sslEngine));

		p.addLast(new HttpRequestDecoder());

		// Merges decoded parts into one full request of up to 1048576 bytes (1 MiB), so
		// RequestHandler sees whole requests.
		p.addLast("aggregator", new HttpObjectAggregator(1048576));

		p.addLast(new HttpResponseEncoder());

		// Lets chunked or streamed responses be written without holding them all in memory.
		p.addLast(new ChunkedWriteHandler());

		p.addLast("business", new RequestHandler());

	}

}
