/*
 * Carries the inputs of a login: username, password, hostname, a client version, a script ID, a
 * test session name and six boolean options, each read and written through plain accessors.
 * Nothing in this class validates the fields or makes one depend on another.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the access server.
 */
public class LoginRequest extends NetObject
{
	/**
	 * ClientVersion and ScriptID are raw ints, 0 by default, with no range check here.
	 */
	private int ClientVersion;
	/**
	 * Every boolean option defaults to false, so a request built without setter calls has
	 * DontLoadDevices, InteractiveLogin, OverrideExistingSession, PooledLogin, ShouldAuthorizeUser
	 * and TestScriptLogin all false.
	 */
	private boolean DontLoadDevices;
	private String Hostname;
	private boolean InteractiveLogin;
	private boolean OverrideExistingSession;
	/**
	 * A plain String that stays null until set, like Username and Hostname.
	 */
	private String Password;
	private boolean PooledLogin;
	private int ScriptID;
	private boolean ShouldAuthorizeUser;
	private boolean TestScriptLogin;
	/**
	 * Stored exactly as given, null included; no field is required before sending.
	 */
	private String TestSessionName;
	private String Username;

	public LoginRequest()
	{
	}

	public LoginRequest(NetSession session)
	{
		super(session);
	}

	/** Returns the LoginRequest carried by the message, or null if it carries another one. */
	public static LoginRequest factory(NetMessage message)
	{
		return decode(message, LoginRequest.class);
	}

	public int getClientVersion() { return ClientVersion; }
	public void setClientVersion(int value) { ClientVersion = value; }

	public boolean getDontLoadDevices() { return DontLoadDevices; }
	public void setDontLoadDevices(boolean value) { DontLoadDevices = value; }

	public String getHostname() { return Hostname; }
	public void setHostname(String value) { Hostname = value; }

	public boolean getInteractiveLogin() { return InteractiveLogin; }
	public void setInteractiveLogin(boolean value) { InteractiveLogin = value; }

	public boolean getOverrideExistingSession() { return OverrideExistingSession; }
	public void setOverrideExistingSession(boolean value) { OverrideExistingSession = value; }

	public String getPassword() { return Password; }
	public void setPassword(String value) { Password = value; }

	public boolean getPooledLogin() { return PooledLogin; }
	public void setPooledLogin(boolean value) { PooledLogin = value; }

	public int getScriptID() { return ScriptID; }
	public void setScriptID(int value) { ScriptID = value; }

	public boolean getShouldAuthorizeUser() { return ShouldAuthorizeUser; }
	public void setShouldAuthorizeUser(boolean value) { ShouldAuthorizeUser = value; }

	public boolean getTestScriptLogin() { return TestScriptLogin; }
	public void setTestScriptLogin(boolean value) { TestScriptLogin = value; }

	public String getTestSessionName() { return TestSessionName; }
	public void setTestSessionName(String value) { TestSessionName = value; }

	public String getUsername() { return Username; }
	public void setUsername(String value) { Username = value; }
}
