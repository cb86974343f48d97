/*
 * Holds the reply a business flow builds: status code, header map, body buffer, and the content
 * type, CSeq and keep-alive values that appendHeader turns into headers.
 */
package com.cyridex.fcs.base;

import com.cyridex.fcs.common.StringUtil;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;

public class BusinessResponse {
	public static final int HTTP_RESPONSE_OK = 200;
	public static final int HTTP_RESPONSE_SERVER_ERROR = 400;
	public static final int HTTP_RESPONSE_AUTHORIZATION_FAIL = 401;

	private ByteBuf content;
	private Map<String, String> headers = new HashMap<String, String>();

	/**
	 * A new response defaults to 200 with the connection to be closed.
	 */
	private int responseCode = HTTP_RESPONSE_OK;
	private boolean keepAlived = false;

	private String contentType;
	private String cseq;

	public ByteBuf getContent() {
		return content;
	}

	public void setContent(ByteBuf content) {
		this.content = content;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * Replaces the whole map, so headers added earlier, such as a Location set by a flow, are
	 * lost.
	 */
	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public void setKeepAlived(boolean isKeepAlived) {
		this.keepAlived = isKeepAlived;
	}

	public boolean isKeepAlived() {
		return keepAlived;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getCseq() {
		return cseq;
	}

	public void setCseq(String cseq) {
		this.cseq = cseq;
	}

	/**
	 * Call this only once the body and flags are final, because later changes are not copied into
	 * the map. Content type and CSeq are added only when non-blank, while Connection and
	 * Content-Length are always set.
	 */
	public void appendHeader()
	{
		if(!StringUtil.stringIsBlank(contentType)){
			headers.put("Content-Type", contentType);
		}
		if(!StringUtil.stringIsBlank(cseq)){
			headers.put("CSeq", cseq);
		}
		
		headers.put("Connection", keepAlived ? "keep-alive" : "close");
		// Example: a body with 12 readable bytes gives "12", and a null or empty body gives "0".
		// readableBytes counts from the reader index, so a partly read buffer reports only what
		// remains.
		headers.put("Content-Length", (content != null && content.readableBytes() > 0) ? (content.readableBytes() + "") : "0");
	}
}
