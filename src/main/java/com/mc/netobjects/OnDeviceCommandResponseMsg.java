package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class OnDeviceCommandResponseMsg extends NetObject
{
	private OnDeviceCommandResponseNetObj OnDeviceCommandResponseNetObj = new OnDeviceCommandResponseNetObj();

	public OnDeviceCommandResponseMsg()
	{
	}

	public OnDeviceCommandResponseMsg(NetSession session)
	{
		super(session);
	}

	/** Returns the OnDeviceCommandResponseMsg carried by the message, or null if it carries another one. */
	public static OnDeviceCommandResponseMsg factory(NetMessage message)
	{
		return decode(message, OnDeviceCommandResponseMsg.class);
	}

	public OnDeviceCommandResponseNetObj getOnDeviceCommandResponseNetObj() { return OnDeviceCommandResponseNetObj; }
	public void setOnDeviceCommandResponseNetObj(OnDeviceCommandResponseNetObj value) { OnDeviceCommandResponseNetObj = value; }
}
