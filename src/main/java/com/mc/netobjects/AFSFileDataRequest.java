package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the AFS file service.
 */
public class AFSFileDataRequest extends NetObject
{
	private AFSFileRequest[] AFSFileRequest = new AFSFileRequest[0];
	private int ListenerIndex;
	private int ProjectID;

	public AFSFileDataRequest()
	{
	}

	public AFSFileDataRequest(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSFileDataRequest carried by the message, or null if it carries another one. */
	public static AFSFileDataRequest factory(NetMessage message)
	{
		return decode(message, AFSFileDataRequest.class);
	}

	public AFSFileRequest[] getAFSFileRequest() { return AFSFileRequest; }
	public void setAFSFileRequest(AFSFileRequest[] value) { AFSFileRequest = value == null ? new AFSFileRequest[0] : value; }

	/** Appends a new AFSFileRequest to AFSFileRequest and returns it. */
	public AFSFileRequest growAFSFileRequest()
	{
		AFSFileRequest item = new AFSFileRequest();
		AFSFileRequest = append(AFSFileRequest, item);
		return item;
	}

	public int getListenerIndex() { return ListenerIndex; }
	public void setListenerIndex(int value) { ListenerIndex = value; }

	public int getProjectID() { return ProjectID; }
	public void setProjectID(int value) { ProjectID = value; }
}
