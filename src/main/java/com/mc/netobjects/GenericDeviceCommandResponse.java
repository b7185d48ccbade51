/*
 * Carries a long Guid, a boolean Result and two nested objects, one for parameters and one for a
 * string. Both nested fields start as fresh empty instances, so getParams and getStr return
 * non-null values until a caller sets null.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class GenericDeviceCommandResponse extends NetObject
{
	/**
	 * Guid is a long, the same type as the Guid of GenericDeviceCommandRequest, so the two values
	 * can be compared directly.
	 */
	private long Guid;
	private GenericDeviceCommandParams Params = new GenericDeviceCommandParams();
	private boolean Result;
	private GenericDeviceCommandStr Str = new GenericDeviceCommandStr();

	public GenericDeviceCommandResponse()
	{
	}

	public GenericDeviceCommandResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the GenericDeviceCommandResponse carried by the message, or null if it carries another one. */
	public static GenericDeviceCommandResponse factory(NetMessage message)
	{
		return decode(message, GenericDeviceCommandResponse.class);
	}

	public long getGuid() { return Guid; }
	public void setGuid(long value) { Guid = value; }

	public GenericDeviceCommandParams getParams() { return Params; }
	public void setParams(GenericDeviceCommandParams value) { Params = value; }

	public boolean getResult() { return Result; }
	public void setResult(boolean value) { Result = value; }

	public GenericDeviceCommandStr getStr() { return Str; }
	public void setStr(GenericDeviceCommandStr value) { Str = value; }
}
