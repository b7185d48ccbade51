package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class AFSFileUpdateResponse extends NetObject
{
	private AFSFileUpdate[] AFSFileUpdate = new AFSFileUpdate[0];
	private boolean IsUpdateGranted;
	private String UpdateFailureReason;

	public AFSFileUpdateResponse()
	{
	}

	public AFSFileUpdateResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSFileUpdateResponse carried by the message, or null if it carries another one. */
	public static AFSFileUpdateResponse factory(NetMessage message)
	{
		return decode(message, AFSFileUpdateResponse.class);
	}

	public AFSFileUpdate[] getAFSFileUpdate() { return AFSFileUpdate; }
	public void setAFSFileUpdate(AFSFileUpdate[] value) { AFSFileUpdate = value == null ? new AFSFileUpdate[0] : value; }

	/** Appends a new AFSFileUpdate to AFSFileUpdate and returns it. */
	public AFSFileUpdate growAFSFileUpdate()
	{
		AFSFileUpdate item = new AFSFileUpdate();
		AFSFileUpdate = append(AFSFileUpdate, item);
		return item;
	}

	public boolean getIsUpdateGranted() { return IsUpdateGranted; }
	public void setIsUpdateGranted(boolean value) { IsUpdateGranted = value; }

	public String getUpdateFailureReason() { return UpdateFailureReason; }
	public void setUpdateFailureReason(String value) { UpdateFailureReason = value; }
}
