package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class OperationResult extends NetObject
{
	private boolean Success;

	public OperationResult()
	{
	}

	public OperationResult(NetSession session)
	{
		super(session);
	}

	/** Returns the OperationResult carried by the message, or null if it carries another one. */
	public static OperationResult factory(NetMessage message)
	{
		return decode(message, OperationResult.class);
	}

	public boolean getSuccess() { return Success; }
	public void setSuccess(boolean value) { Success = value; }
}
