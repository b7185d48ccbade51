package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the ensemble server for a device.
 */
public class GenericDeviceCommandRequest extends NetObject
{
	private int CommandCode;
	private long Guid;
	private GenericDeviceCommandParams Params = new GenericDeviceCommandParams();

	public GenericDeviceCommandRequest()
	{
	}

	public GenericDeviceCommandRequest(NetSession session)
	{
		super(session);
	}

	/** Returns the GenericDeviceCommandRequest carried by the message, or null if it carries another one. */
	public static GenericDeviceCommandRequest factory(NetMessage message)
	{
		return decode(message, GenericDeviceCommandRequest.class);
	}

	public int getCommandCode() { return CommandCode; }
	public void setCommandCode(int value) { CommandCode = value; }

	public long getGuid() { return Guid; }
	public void setGuid(long value) { Guid = value; }

	public GenericDeviceCommandParams getParams() { return Params; }
	public void setParams(GenericDeviceCommandParams value) { Params = value; }
}
