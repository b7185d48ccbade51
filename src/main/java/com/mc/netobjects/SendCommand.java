package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the ensemble server for a device.
 */
public class SendCommand extends NetObject
{
	private int Code;

	public SendCommand()
	{
	}

	public SendCommand(NetSession session)
	{
		super(session);
	}

	/** Returns the SendCommand carried by the message, or null if it carries another one. */
	public static SendCommand factory(NetMessage message)
	{
		return decode(message, SendCommand.class);
	}

	public int getCode() { return Code; }
	public void setCode(int value) { Code = value; }
}
