/*
 * Names the two stages of a BusinessFlow; toString returns the lowercase label instead of the
 * constant name.
 */
package com.cyridex.fcs.base;

public enum FlowOperator {
	PREPARE_REQUEST("prepare"), RESPONSE_OPERATOR("response");

	private final String type;

	FlowOperator(String type) {
		this.type = type;
	}

	public String toString() {
		return type;
	}
}
