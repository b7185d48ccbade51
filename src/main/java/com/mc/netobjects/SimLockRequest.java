package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Connects the SIM card at a position of the SIM switch to the device (Connect), or releases the
 * connected one; answered by SimCardResponse when sent waiting.
 */
public class SimLockRequest extends NetObject
{
	private boolean Connect;
	private int Position;

	public SimLockRequest()
	{
	}

	public SimLockRequest(NetSession session)
	{
		super(session);
	}

	/** Returns the SimLockRequest carried by the message, or null if it carries another one. */
	public static SimLockRequest factory(NetMessage message)
	{
		return decode(message, SimLockRequest.class);
	}

	public boolean getConnect() { return Connect; }
	public void setConnect(boolean value) { Connect = value; }

	public int getPosition() { return Position; }
	public void setPosition(int value) { Position = value; }
}
