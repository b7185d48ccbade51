/*
 * Carries the inputs of a licence check as four ints and one string, each set and read through
 * plain accessors.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the access server.
 */
public class LicenseCheckRequest extends NetObject
{
	private int CustomerID;
	private String Location;
	/**
	 * Mode and Type are raw ints with no range check here, and both default to 0.
	 */
	private int Mode;
	/**
	 * Not checked either, so a count of zero or a negative count is stored and sent as given.
	 */
	private int NumLicenses;
	private int Type;

	public LicenseCheckRequest()
	{
	}

	public LicenseCheckRequest(NetSession session)
	{
		super(session);
	}

	/** Returns the LicenseCheckRequest carried by the message, or null if it carries another one. */
	public static LicenseCheckRequest factory(NetMessage message)
	{
		return decode(message, LicenseCheckRequest.class);
	}

	public int getCustomerID() { return CustomerID; }
	public void setCustomerID(int value) { CustomerID = value; }

	public String getLocation() { return Location; }
	public void setLocation(String value) { Location = value; }

	public int getMode() { return Mode; }
	public void setMode(int value) { Mode = value; }

	public int getNumLicenses() { return NumLicenses; }
	public void setNumLicenses(int value) { NumLicenses = value; }

	public int getType() { return Type; }
	public void setType(int value) { Type = value; }
}
