package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Login to the ensemble server that hosts a device, the first request on a device's connection: the access
 * session's ID, the device (database ID and MCD), the client's host name and the session name shown to
 * other users. Answered by EnsembleLoginResponse, then the server pushes a DeviceStatus.
 */
public class EnsembleLogin extends NetObject
{
	private int DeviceID;
	private String Hostname;
	private int MCD;
	private String SessionID;
	private String SessionName;

	public EnsembleLogin()
	{
	}

	public EnsembleLogin(NetSession session)
	{
		super(session);
	}

	/** Returns the EnsembleLogin carried by the message, or null if it carries another one. */
	public static EnsembleLogin factory(NetMessage message)
	{
		return decode(message, EnsembleLogin.class);
	}

	public int getDeviceID() { return DeviceID; }
	public void setDeviceID(int value) { DeviceID = value; }

	public String getHostname() { return Hostname; }
	public void setHostname(String value) { Hostname = value; }

	public int getMCD() { return MCD; }
	public void setMCD(int value) { MCD = value; }

	public String getSessionID() { return SessionID; }
	public void setSessionID(String value) { SessionID = value; }

	public String getSessionName() { return SessionName; }
	public void setSessionName(String value) { SessionName = value; }
}
