package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the AFS file service.
 */
public class AFSFileCheckoutRequest extends NetObject
{
	private int MuserID;
	private int ProjectID;
	private AFSFileCheckout[] AFSFileCheckout = new AFSFileCheckout[0];

	public AFSFileCheckoutRequest()
	{
	}

	public AFSFileCheckoutRequest(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSFileCheckoutRequest carried by the message, or null if it carries another one. */
	public static AFSFileCheckoutRequest factory(NetMessage message)
	{
		return decode(message, AFSFileCheckoutRequest.class);
	}

	public int getMuserID() { return MuserID; }
	public void setMuserID(int value) { MuserID = value; }

	public int getProjectID() { return ProjectID; }
	public void setProjectID(int value) { ProjectID = value; }

	public AFSFileCheckout[] getAFSFileCheckout() { return AFSFileCheckout; }
	public void setAFSFileCheckout(AFSFileCheckout[] value) { AFSFileCheckout = value == null ? new AFSFileCheckout[0] : value; }

	/** Appends a new AFSFileCheckout to AFSFileCheckout and returns it. */
	public AFSFileCheckout growAFSFileCheckout()
	{
		AFSFileCheckout item = new AFSFileCheckout();
		AFSFileCheckout = append(AFSFileCheckout, item);
		return item;
	}
}
