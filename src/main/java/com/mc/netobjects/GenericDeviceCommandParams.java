/*
 * Holds four string parameters, each a plain field with a getter and setter;
 * GenericDeviceCommandRequest and GenericDeviceCommandResponse each start with an empty instance
 * of this type.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of GenericDeviceCommandRequest and GenericDeviceCommandResponse.
 */
public class GenericDeviceCommandParams extends NetObject
{
	/**
	 * All four stay null until set, so getParam4 on a fresh instance returns null, and nothing
	 * here requires them to be filled in order or at all.
	 */
	private String Param1;
	private String Param2;
	private String Param3;
	private String Param4;

	public GenericDeviceCommandParams()
	{
	}

	public GenericDeviceCommandParams(NetSession session)
	{
		super(session);
	}

	/** Returns the GenericDeviceCommandParams carried by the message, or null if it carries another one. */
	public static GenericDeviceCommandParams factory(NetMessage message)
	{
		return decode(message, GenericDeviceCommandParams.class);
	}

	public String getParam1() { return Param1; }
	public void setParam1(String value) { Param1 = value; }

	public String getParam2() { return Param2; }
	public void setParam2(String value) { Param2 = value; }

	public String getParam3() { return Param3; }
	public void setParam3(String value) { Param3 = value; }

	public String getParam4() { return Param4; }
	public void setParam4(String value) { Param4 = value; }
}
