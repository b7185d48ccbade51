/*
 * Outcome codes whose value method returns the constant itself, so each one serves directly as a
 * ReturnCode.
 */
package com.mc.api.common;

import com.mc.api.util.ReturnCodeWrapper;

public enum ReturnCodeBase implements ReturnCodeWrapper.ReturnCode{
	
	SUCCESS, FAIL, ERROR, NOT_COMPLETED;

	@Override
	public ReturnCodeWrapper.ReturnCode value() {
		return this;
	}
	
	
		

}
