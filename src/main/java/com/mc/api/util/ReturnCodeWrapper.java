package com.mc.api.util;

/**
 * Anything that yields a ReturnCode; a ReturnCode is itself such a wrapper.
 */
public interface ReturnCodeWrapper
{
	public interface ReturnCode extends ReturnCodeWrapper
	{}

	ReturnCode value();
}
