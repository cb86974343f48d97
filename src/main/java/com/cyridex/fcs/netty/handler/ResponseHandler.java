/*
 * Turns a finished BusinessResponse into one HTTP/1.1 response on the channel the request came in
 * on. run lets the response add its own headers first, then copies the status code, body and
 * header map into a DefaultFullHttpResponse and writes it. It closes the connection after the
 * write unless keep-alive was requested. Because it is a Runnable, the caller decides which thread
 * it runs on.
 */
package com.cyridex.fcs.netty.handler;

import com.cyridex.fcs.base.BusinessResponse;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.util.Map;

/**
 * Writes a BusinessResponse to its channel as one full HTTP response, and closes the channel when
 * the response is not keep-alive.
 */
public class ResponseHandler implements Runnable {

	private BusinessResponse response;
	private Channel channel;

	public ResponseHandler(BusinessResponse response, Channel channel) {
		this.response = response;
		this.channel = channel;
	}

	@Override
	public void run() {
		// This must run before the header map is copied below, or the headers it adds would be
		// missing from the reply.
		response.appendHeader();

		// A null body becomes the shared empty buffer, so a reply with only a status and headers
		// still builds.
		ByteBuf content = response.getContent() != null ? response.getContent() : Unpooled.EMPTY_BUFFER;
		FullHttpResponse httpResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
				HttpResponseStatus.valueOf(response.getResponseCode()), content);
		for (Map.Entry<String, String> header : response.getHeaders().entrySet()) {
			httpResponse.headers().set(header.getKey(), header.getValue());
		}

		ChannelFuture future = channel.writeAndFlush(httpResponse);
		if (!response.isKeepAlived()) {
			// The close listener is attached to the write future, so the channel closes only once
			// the response has been written.
			future.addListener(ChannelFutureListener.CLOSE);
		}
	}
}
