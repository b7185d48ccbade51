/*
 * Holds one application's fields (dates, names, flags, version text) as private values with a
 * getter and setter each, and factory turns a received NetMessage back into this type through the
 * inherited decode.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

import java.util.Date;

/**
 * Part of AddApplicationRequest.
 */
public class ApplicationObject extends NetObject
{
	/**
	 * The same Date instance is stored and returned, so a caller that later changes a Date it
	 * passed in or got back changes this object too.
	 */
	private Date CreatedAt;
	private int CreatedByMuserID;
	private boolean Enable;
	private String Name;
	private boolean Sign;
	private String Type;
	private String Version;

	/**
	 * Leaves every field at its Java default: null for CreatedAt and the strings, 0 for
	 * CreatedByMuserID, false for Enable and Sign.
	 */
	public ApplicationObject()
	{
	}

	public ApplicationObject(NetSession session)
	{
		super(session);
	}

	/** Returns the ApplicationObject carried by the message, or null if it carries another one. */
	public static ApplicationObject factory(NetMessage message)
	{
		return decode(message, ApplicationObject.class);
	}

	public Date getCreatedAt() { return CreatedAt; }
	public void setCreatedAt(Date value) { CreatedAt = value; }

	public int getCreatedByMuserID() { return CreatedByMuserID; }
	public void setCreatedByMuserID(int value) { CreatedByMuserID = value; }

	public boolean getEnable() { return Enable; }
	public void setEnable(boolean value) { Enable = value; }

	public String getName() { return Name; }
	public void setName(String value) { Name = value; }

	public boolean getSign() { return Sign; }
	public void setSign(boolean value) { Sign = value; }

	public String getType() { return Type; }
	public void setType(String value) { Type = value; }

	public String getVersion() { return Version; }
	public void setVersion(String value) { Version = value; }
}
