package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the AFS file service.
 */
public class AFSFileCheckoutUpdate extends NetObject
{
	private int MuserID;
	private int ProjectID;
	private AFSFileData[] AFSFileData = new AFSFileData[0];

	public AFSFileCheckoutUpdate()
	{
	}

	public AFSFileCheckoutUpdate(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSFileCheckoutUpdate carried by the message, or null if it carries another one. */
	public static AFSFileCheckoutUpdate factory(NetMessage message)
	{
		return decode(message, AFSFileCheckoutUpdate.class);
	}

	public int getMuserID() { return MuserID; }
	public void setMuserID(int value) { MuserID = value; }

	public int getProjectID() { return ProjectID; }
	public void setProjectID(int value) { ProjectID = value; }

	public AFSFileData[] getAFSFileData() { return AFSFileData; }
	public void setAFSFileData(AFSFileData[] value) { AFSFileData = value == null ? new AFSFileData[0] : value; }

	/** Appends a new AFSFileData to AFSFileData and returns it. */
	public AFSFileData growAFSFileData()
	{
		AFSFileData item = new AFSFileData();
		AFSFileData = append(AFSFileData, item);
		return item;
	}
}
