package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Answer body of a REST call to the access server.
 */
public class ProvisionToAppSignResponse extends NetObject
{
	private String StatusMessage;
	private boolean Success;

	public ProvisionToAppSignResponse()
	{
	}

	public ProvisionToAppSignResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the ProvisionToAppSignResponse carried by the message, or null if it carries another one. */
	public static ProvisionToAppSignResponse factory(NetMessage message)
	{
		return decode(message, ProvisionToAppSignResponse.class);
	}

	public String getStatusMessage() { return StatusMessage; }
	public void setStatusMessage(String value) { StatusMessage = value; }

	public boolean getSuccess() { return Success; }
	public void setSuccess(boolean value) { Success = value; }
}
