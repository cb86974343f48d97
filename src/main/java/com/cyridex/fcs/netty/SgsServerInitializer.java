/*
 * Builds the pipeline for each accepted connection. Inbound bytes are decoded into HTTP messages
 * and merged into one FullHttpRequest for RequestHandler. Outbound responses pass back through the
 * chunked writer and the response encoder.
 */
package com.cyridex.fcs.netty;

import com.cyridex.fcs.netty.handler.RequestHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.handler.stream.ChunkedWriteHandler;

/**
 * Plain HTTP variant of the server pipeline: HttpsSgsServerInitializer without the SslHandler.
 */
public class SgsServerInitializer extends ChannelInitializer<SocketChannel> {

	@Override
	public void initChannel(SocketChannel ch) {
		ChannelPipeline p = ch.pipeline();

		p.addLast(new HttpRequestDecoder());

		// The aggregator has to sit after the decoder, because RequestHandler only accepts
		// FullHttpRequest; a body larger than 1048576 bytes (1 MiB) is not passed on to it.
		p.addLast("aggregator", new HttpObjectAggregator(1048576));

		p.addLast(new HttpResponseEncoder());

		p.addLast(new ChunkedWriteHandler());

		p.addLast("business", new RequestHandler());
	}

}
