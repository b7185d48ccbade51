package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class BrewOperationResponse extends NetObject
{
	private String FailureMessage;
	private boolean Success;

	public BrewOperationResponse()
	{
	}

	public BrewOperationResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the BrewOperationResponse carried by the message, or null if it carries another one. */
	public static BrewOperationResponse factory(NetMessage message)
	{
		return decode(message, BrewOperationResponse.class);
	}

	public String getFailureMessage() { return FailureMessage; }
	public void setFailureMessage(String value) { FailureMessage = value; }

	public boolean getSuccess() { return Success; }
	public void setSuccess(boolean value) { Success = value; }
}
