package com.cyridex.fcs.netty.handler;

import com.cyridex.fcs.MainServer;
import com.cyridex.fcs.business.BusinessFlow;
import com.cyridex.fcs.business.BusinessFlowFactory;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpUtil;

import org.apache.log4j.Logger;

/**
 * Last handler of both pipelines: hands each aggregated request to its BusinessFlow, which runs on
 * MainServer.requestThreadPool.
 */
public class RequestHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
	private static Logger logger = Logger.getLogger(RequestHandler.class);

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
		logger.info(request.method() + " " + request.uri());

		BusinessFlow flow = BusinessFlowFactory.createBusinessFlow(request.uri());
		flow.setChannel(ctx.channel());
		// The request is released when this method returns, and the flow reads the body later.
		flow.setContent(Unpooled.copiedBuffer(request.content()));
		flow.getResponse().setKeepAlived(HttpUtil.isKeepAlive(request));
		flow.getResponse().setCseq(request.headers().get("CSeq"));

		MainServer.requestThreadPool.execute(flow);
	}
}
