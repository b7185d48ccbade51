package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server: the verdict on a LoginRequest. Result is one of the constants below. On
 * OK the ObjectData pushes of the user's data follow, then InitialDataComplete. Host names the
 * other session's host for ALREADY_LOGGED_IN and the refused address for IP_BLOCKED; LicenseRC is
 * the licence failure code for LICENSE_FAILURE.
 */
public class LoginResponse extends NetObject
{
	public static final String OK = "OK";
	public static final String BAD_CREDENTIALS = "BAD_CREDENTIALS";
	public static final String ALREADY_LOGGED_IN = "ALREADY_LOGGED_IN";
	public static final String OLD_VERSION = "OLD_VERSION";
	public static final String NO_VALID_PACKAGE = "NO_VALID_PACKAGE";
	public static final String TRIAL_EXPIRED = "TRIAL_EXPIRED";
	public static final String LICENSE_FAILURE = "LICENSE_FAILURE";
	public static final String IP_BLOCKED = "IP_BLOCKED";

	private int CustomerID;
	private String Host;
	private int LicenseRC;
	private int MuserID;
	private String Result;
	private String SessionID;

	public LoginResponse()
	{
	}

	public LoginResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the LoginResponse carried by the message, or null if it carries another one. */
	public static LoginResponse factory(NetMessage message)
	{
		return decode(message, LoginResponse.class);
	}

	public int getCustomerID() { return CustomerID; }
	public void setCustomerID(int value) { CustomerID = value; }

	public String getHost() { return Host; }
	public void setHost(String value) { Host = value; }

	public int getLicenseRC() { return LicenseRC; }
	public void setLicenseRC(int value) { LicenseRC = value; }

	public int getMuserID() { return MuserID; }
	public void setMuserID(int value) { MuserID = value; }

	public String getResult() { return Result; }
	public void setResult(String value) { Result = value; }

	public String getSessionID() { return SessionID; }
	public void setSessionID(String value) { SessionID = value; }
}
