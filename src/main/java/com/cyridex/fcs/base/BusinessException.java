package com.cyridex.fcs.base;

/**
 * A flow failure carrying the HTTP response code that BusinessFlow.run answers with.
 */
public class BusinessException extends Exception {
	private static final long serialVersionUID = 1L;

	private int errorCode;

	public BusinessException(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
