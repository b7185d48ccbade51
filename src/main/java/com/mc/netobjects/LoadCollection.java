package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the access server: push (as ObjectData) the object of class ClassName with the ID, and
 * the objects that belong to it (those whose field ClassName + "ID" holds the ID), then answer
 * LoadCollectionResponse. IfExists: the object may not exist, which is no error.
 */
public class LoadCollection extends NetObject
{
	private String ClassName;
	private String ID;
	private boolean IfExists;

	public LoadCollection()
	{
	}

	public LoadCollection(NetSession session)
	{
		super(session);
	}

	/** Returns the LoadCollection carried by the message, or null if it carries another one. */
	public static LoadCollection factory(NetMessage message)
	{
		return decode(message, LoadCollection.class);
	}

	public String getClassName() { return ClassName; }
	public void setClassName(String value) { ClassName = value; }

	public String getID() { return ID; }
	public void setID(String value) { ID = value; }

	public boolean getIfExists() { return IfExists; }
	public void setIfExists(boolean value) { IfExists = value; }
}
