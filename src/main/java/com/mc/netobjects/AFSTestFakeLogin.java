package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the AFS file service.
 */
public class AFSTestFakeLogin extends NetObject
{
	private String UserName;
	private String Validation;

	public AFSTestFakeLogin()
	{
	}

	public AFSTestFakeLogin(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSTestFakeLogin carried by the message, or null if it carries another one. */
	public static AFSTestFakeLogin factory(NetMessage message)
	{
		return decode(message, AFSTestFakeLogin.class);
	}

	public String getUserName() { return UserName; }
	public void setUserName(String value) { UserName = value; }

	public String getValidation() { return Validation; }
	public void setValidation(String value) { Validation = value; }
}
