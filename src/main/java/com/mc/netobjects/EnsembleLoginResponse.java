package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Answer to EnsembleLogin: Success, or why not (the server does not host the device, or does not know
 * the session), and the protocol version of the server.
 */
public class EnsembleLoginResponse extends NetObject
{
	private boolean BadSession;
	private boolean InvalidDevice;
	private int ServerProtocol;
	private boolean Success;

	public EnsembleLoginResponse()
	{
	}

	public EnsembleLoginResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the EnsembleLoginResponse carried by the message, or null if it carries another one. */
	public static EnsembleLoginResponse factory(NetMessage message)
	{
		return decode(message, EnsembleLoginResponse.class);
	}

	public boolean getBadSession() { return BadSession; }
	public void setBadSession(boolean value) { BadSession = value; }

	public boolean getInvalidDevice() { return InvalidDevice; }
	public void setInvalidDevice(boolean value) { InvalidDevice = value; }

	public int getServerProtocol() { return ServerProtocol; }
	public void setServerProtocol(int value) { ServerProtocol = value; }

	public boolean getSuccess() { return Success; }
	public void setSuccess(boolean value) { Success = value; }
}
