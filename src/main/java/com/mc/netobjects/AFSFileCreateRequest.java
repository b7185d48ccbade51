package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the AFS file service.
 */
public class AFSFileCreateRequest extends NetObject
{
	private AFSFileCreate[] AFSFileCreate = new AFSFileCreate[0];
	private String InitialComment;
	private int MuserID;
	private int ProjectID;

	public AFSFileCreateRequest()
	{
	}

	public AFSFileCreateRequest(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSFileCreateRequest carried by the message, or null if it carries another one. */
	public static AFSFileCreateRequest factory(NetMessage message)
	{
		return decode(message, AFSFileCreateRequest.class);
	}

	public AFSFileCreate[] getAFSFileCreate() { return AFSFileCreate; }
	public void setAFSFileCreate(AFSFileCreate[] value) { AFSFileCreate = value == null ? new AFSFileCreate[0] : value; }

	/** Appends a new AFSFileCreate to AFSFileCreate and returns it. */
	public AFSFileCreate growAFSFileCreate()
	{
		AFSFileCreate item = new AFSFileCreate();
		AFSFileCreate = append(AFSFileCreate, item);
		return item;
	}

	public String getInitialComment() { return InitialComment; }
	public void setInitialComment(String value) { InitialComment = value; }

	public int getMuserID() { return MuserID; }
	public void setMuserID(int value) { MuserID = value; }

	public int getProjectID() { return ProjectID; }
	public void setProjectID(int value) { ProjectID = value; }
}
