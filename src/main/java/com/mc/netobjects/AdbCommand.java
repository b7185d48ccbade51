package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Runs an adb command (Command: shell, install, ...; Args) on the device, answered by
 * OnDeviceCommandResponseMsg.
 */
public class AdbCommand extends NetObject
{
	private String Args;
	private String Command;

	public AdbCommand()
	{
	}

	public AdbCommand(NetSession session)
	{
		super(session);
	}

	/** Returns the AdbCommand carried by the message, or null if it carries another one. */
	public static AdbCommand factory(NetMessage message)
	{
		return decode(message, AdbCommand.class);
	}

	public String getArgs() { return Args; }
	public void setArgs(String value) { Args = value; }

	public String getCommand() { return Command; }
	public void setCommand(String value) { Command = value; }
}
