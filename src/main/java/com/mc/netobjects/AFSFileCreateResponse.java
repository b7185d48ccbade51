/*
 * Holds the server's answer to a file creation: a granted flag, a failure reason, the project ID
 * and one AFSFileCreated entry per file. The fields are independent plain values, filled by the
 * setters or by growAFSFileCreated, and factory rebuilds the object from a NetMessage.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class AFSFileCreateResponse extends NetObject
{
	private AFSFileCreated[] AFSFileCreated = new AFSFileCreated[0];
	private String CreateFailureReason;
	private boolean IsCreateGranted;
	private int ProjectID;

	public AFSFileCreateResponse()
	{
	}

	public AFSFileCreateResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSFileCreateResponse carried by the message, or null if it carries another one. */
	public static AFSFileCreateResponse factory(NetMessage message)
	{
		return decode(message, AFSFileCreateResponse.class);
	}

	public AFSFileCreated[] getAFSFileCreated() { return AFSFileCreated; }
	/**
	 * Null is stored as an empty array. A non-null array is kept by reference, so later edits to
	 * it show here.
	 */
	public void setAFSFileCreated(AFSFileCreated[] value) { AFSFileCreated = value == null ? new AFSFileCreated[0] : value; }

	/** Appends a new AFSFileCreated to AFSFileCreated and returns it. */
	public AFSFileCreated growAFSFileCreated()
	{
		AFSFileCreated item = new AFSFileCreated();
		// Starting from empty, two calls give length 2, with the first item at index 0.
		AFSFileCreated = append(AFSFileCreated, item);
		return item;
	}

	public String getCreateFailureReason() { return CreateFailureReason; }
	public void setCreateFailureReason(String value) { CreateFailureReason = value; }

	public boolean getIsCreateGranted() { return IsCreateGranted; }
	public void setIsCreateGranted(boolean value) { IsCreateGranted = value; }

	public int getProjectID() { return ProjectID; }
	public void setProjectID(int value) { ProjectID = value; }
}
