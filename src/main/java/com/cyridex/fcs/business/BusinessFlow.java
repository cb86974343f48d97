/*
 * Runs one request as a small state machine. A subclass enables PREPARE_REQUEST and
 * RESPONSE_OPERATOR, and process runs the first enabled stage, removes it, and then either
 * resubmits the flow to the request pool or runs the next stage inline. The response stage hands
 * the response and channel to a ResponseHandler on the response pool. Any exception clears both
 * stages and sends an error response.
 */
package com.cyridex.fcs.business;

import com.cyridex.fcs.MainServer;
import com.cyridex.fcs.base.BusinessException;
import com.cyridex.fcs.base.BusinessResponse;
import com.cyridex.fcs.base.FlowOperator;
import com.cyridex.fcs.netty.handler.ResponseHandler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class BusinessFlow implements Runnable {
	private static Logger logger = Logger.getLogger(BusinessFlow.class);

	BusinessResponse response = new BusinessResponse();
	Channel channel = null;
	/**
	 * An ordered list used as a set: enableOperator skips duplicates, and insertion order decides
	 * which stage process picks first.
	 */
	private List<FlowOperator> operatorSet = new ArrayList<FlowOperator>();
	protected ByteBuf content = null;
	protected String url = null;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public ByteBuf getContent() {
		return content;
	}

	public void setContent(ByteBuf content) {
		this.content = content;
	}

	public Channel getChannel() {
		return channel;
	}

	public void setChannel(Channel channel) {
		this.channel = channel;
	}

	public BusinessResponse getResponse() {
		return response;
	}

	public void setResponse(BusinessResponse response) {
		this.response = response;
	}

	public void enableOperator(FlowOperator operator) {
		if (!operatorSet.contains(operator)) {
			this.operatorSet.add(operator);
		}
	}

	public void disableOperator(FlowOperator operator) {
		this.operatorSet.remove(operator);
	}

	@Override
	public void run() {

		try {
			process();
		} catch (Exception e) {

			logger.error("BusinessFlow process error:", e);
			disableOperator(FlowOperator.PREPARE_REQUEST);
			disableOperator(FlowOperator.RESPONSE_OPERATOR);
			// A BusinessException supplies its own status code, and anything else is reported as
			// 400. In both cases the connection is closed.
			if (e instanceof BusinessException) {
				response.setResponseCode(((BusinessException) e).getErrorCode());
			} else {
				response.setResponseCode(BusinessResponse.HTTP_RESPONSE_SERVER_ERROR);
			}
			response.setKeepAlived(false);
			responseOperator();
		}

	}

	public void process() throws BusinessException {
		// If no stage is enabled, next throws NoSuchElementException, and run turns that into an
		// error response.
		FlowOperator operator = operatorSet.iterator().next();
		switch (operator) {
		case PREPARE_REQUEST:
			prepareOperator();

			disableOperator(FlowOperator.PREPARE_REQUEST);
			break;
		case RESPONSE_OPERATOR:
			responseOperator();
			disableOperator(FlowOperator.RESPONSE_OPERATOR);
			break;
		default:

			break;
		}

		// Example: with [PREPARE, RESPONSE], this call prepares and drops PREPARE, sees RESPONSE
		// and recurses, and the recursive call sends the response and empties the list, so it
		// returns here.
		if (operatorSet.size() == 0) {
			return;
		}
		switch (operatorSet.iterator().next()) {
		case PREPARE_REQUEST:
			MainServer.requestThreadPool.execute(this);
			break;
		case RESPONSE_OPERATOR:
			process();
			break;
		default:

			break;
		}
	}

	/**
	 * The default does nothing, so the response keeps its 200 default.
	 */
	public void prepareOperator() throws BusinessException{

	}

	public void responseOperator() {
		// Queues the send rather than writing directly. execute throws if the response pool's
		// queue is full.
		MainServer.responseThreadPool.execute(new ResponseHandler(response, channel));
	}
}
