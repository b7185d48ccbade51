/*
 * Holds one server reply carrying file contents: a batch of AFSFileBinary entries, a last-file
 * flag, a listener index, a progress percentage and the project ID. A caller can watch IsLastFile
 * to know when to stop reading. factory rebuilds the object from a NetMessage.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class AFSFileDataResponse extends NetObject
{
	/**
	 * Starts empty, and the setter turns null into an empty array, so the batch can be looped over
	 * without a null check.
	 */
	private AFSFileBinary[] AFSFileBinary = new AFSFileBinary[0];
	private boolean IsLastFile;
	private int ListenerIndex;
	/**
	 * Taken as given; nothing here limits it to the range 0 to 100.
	 */
	private int PercentComplete;
	private int ProjectID;

	public AFSFileDataResponse()
	{
	}

	public AFSFileDataResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSFileDataResponse carried by the message, or null if it carries another one. */
	public static AFSFileDataResponse factory(NetMessage message)
	{
		return decode(message, AFSFileDataResponse.class);
	}

	public AFSFileBinary[] getAFSFileBinary() { return AFSFileBinary; }
	public void setAFSFileBinary(AFSFileBinary[] value) { AFSFileBinary = value == null ? new AFSFileBinary[0] : value; }

	/** Appends a new AFSFileBinary to AFSFileBinary and returns it. */
	public AFSFileBinary growAFSFileBinary()
	{
		AFSFileBinary item = new AFSFileBinary();
		// The field is reassigned to append's result. Starting from empty, two calls give length
		// 2.
		AFSFileBinary = append(AFSFileBinary, item);
		return item;
	}

	public boolean getIsLastFile() { return IsLastFile; }
	public void setIsLastFile(boolean value) { IsLastFile = value; }

	public int getListenerIndex() { return ListenerIndex; }
	public void setListenerIndex(int value) { ListenerIndex = value; }

	public int getPercentComplete() { return PercentComplete; }
	public void setPercentComplete(int value) { PercentComplete = value; }

	public int getProjectID() { return ProjectID; }
	public void setProjectID(int value) { ProjectID = value; }
}
