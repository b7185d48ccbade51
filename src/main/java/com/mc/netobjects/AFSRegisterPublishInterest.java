package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the AFS file service.
 */
public class AFSRegisterPublishInterest extends NetObject
{
	private boolean RegisterInterest;

	public AFSRegisterPublishInterest()
	{
	}

	public AFSRegisterPublishInterest(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSRegisterPublishInterest carried by the message, or null if it carries another one. */
	public static AFSRegisterPublishInterest factory(NetMessage message)
	{
		return decode(message, AFSRegisterPublishInterest.class);
	}

	public boolean getRegisterInterest() { return RegisterInterest; }
	public void setRegisterInterest(boolean value) { RegisterInterest = value; }
}
