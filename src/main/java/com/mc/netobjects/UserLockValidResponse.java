package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class UserLockValidResponse extends NetObject
{
	private boolean Success;

	public UserLockValidResponse()
	{
	}

	public UserLockValidResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the UserLockValidResponse carried by the message, or null if it carries another one. */
	public static UserLockValidResponse factory(NetMessage message)
	{
		return decode(message, UserLockValidResponse.class);
	}

	public boolean getSuccess() { return Success; }
	public void setSuccess(boolean value) { Success = value; }
}
