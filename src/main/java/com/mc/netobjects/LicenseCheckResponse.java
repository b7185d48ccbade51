package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class LicenseCheckResponse extends NetObject
{
	private int Reason;
	private boolean Success;

	public LicenseCheckResponse()
	{
	}

	public LicenseCheckResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the LicenseCheckResponse carried by the message, or null if it carries another one. */
	public static LicenseCheckResponse factory(NetMessage message)
	{
		return decode(message, LicenseCheckResponse.class);
	}

	public int getReason() { return Reason; }
	public void setReason(int value) { Reason = value; }

	public boolean getSuccess() { return Success; }
	public void setSuccess(boolean value) { Success = value; }
}
