package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of OnDeviceCommandResponseMsg.
 */
public class OnDeviceCommandResponseNetObj extends NetObject
{
	private byte[] result;
	private byte[] exception;

	public OnDeviceCommandResponseNetObj()
	{
	}

	public OnDeviceCommandResponseNetObj(NetSession session)
	{
		super(session);
	}

	/** Returns the OnDeviceCommandResponseNetObj carried by the message, or null if it carries another one. */
	public static OnDeviceCommandResponseNetObj factory(NetMessage message)
	{
		return decode(message, OnDeviceCommandResponseNetObj.class);
	}

	public byte[] getresult() { return result; }
	public void setresult(byte[] value) { result = value; }

	public byte[] getexception() { return exception; }
	public void setexception(byte[] value) { exception = value; }
}
