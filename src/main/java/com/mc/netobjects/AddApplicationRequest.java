/*
 * Carries a request to add an application: one ApplicationObject plus arrays of
 * ApplicationFileObject and ApplicationFileBlockObject entries. A sender fills each array either
 * whole through its setter or entry by entry with its grow method, which appends a blank entry and
 * returns it to be filled in place. A receiver gets the request back from a NetMessage through
 * factory.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the access server.
 */
public class AddApplicationRequest extends NetObject
{
	private ApplicationFileObject[] ApplicationFileObject = new ApplicationFileObject[0];
	/**
	 * Created at construction, so getApplicationObject has an object to fill before any setter
	 * runs.
	 */
	private ApplicationObject ApplicationObject = new ApplicationObject();
	private ApplicationFileBlockObject[] ApplicationFileBlockObject = new ApplicationFileBlockObject[0];

	public AddApplicationRequest()
	{
	}

	public AddApplicationRequest(NetSession session)
	{
		super(session);
	}

	/** Returns the AddApplicationRequest carried by the message, or null if it carries another one. */
	public static AddApplicationRequest factory(NetMessage message)
	{
		return decode(message, AddApplicationRequest.class);
	}

	public ApplicationFileObject[] getApplicationFileObject() { return ApplicationFileObject; }
	public void setApplicationFileObject(ApplicationFileObject[] value) { ApplicationFileObject = value == null ? new ApplicationFileObject[0] : value; }

	/** Appends a new ApplicationFileObject to ApplicationFileObject and returns it. */
	public ApplicationFileObject growApplicationFileObject()
	{
		ApplicationFileObject item = new ApplicationFileObject();
		ApplicationFileObject = append(ApplicationFileObject, item);
		return item;
	}

	public ApplicationObject getApplicationObject() { return ApplicationObject; }
	/**
	 * Stores null as given, unlike the array setters in this class, so after
	 * setApplicationObject(null) the getter returns null.
	 */
	public void setApplicationObject(ApplicationObject value) { ApplicationObject = value; }

	public ApplicationFileBlockObject[] getApplicationFileBlockObject() { return ApplicationFileBlockObject; }
	public void setApplicationFileBlockObject(ApplicationFileBlockObject[] value) { ApplicationFileBlockObject = value == null ? new ApplicationFileBlockObject[0] : value; }

	/** Appends a new ApplicationFileBlockObject to ApplicationFileBlockObject and returns it. */
	public ApplicationFileBlockObject growApplicationFileBlockObject()
	{
		ApplicationFileBlockObject item = new ApplicationFileBlockObject();
		// Blocks are kept in the order they are grown. Each ApplicationFileBlockObject also
		// carries its own BlockOrder and AppFileID.
		ApplicationFileBlockObject = append(ApplicationFileBlockObject, item);
		return item;
	}
}
