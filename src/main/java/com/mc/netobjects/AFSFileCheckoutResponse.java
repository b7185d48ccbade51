/*
 * Holds the server's answer to a checkout: a granted flag, a failure reason, the project ID and
 * one AFSFileCheckedOut entry per file. The class does no checks between fields, so a false grant
 * with a null reason is a valid state. Entries come from the setter or growAFSFileCheckedOut, and
 * factory rebuilds the object from a NetMessage.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class AFSFileCheckoutResponse extends NetObject
{
	private AFSFileCheckedOut[] AFSFileCheckedOut = new AFSFileCheckedOut[0];
	private String CheckoutFailureReason;
	private boolean IsCheckoutGranted;
	private int ProjectID;

	public AFSFileCheckoutResponse()
	{
	}

	public AFSFileCheckoutResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the AFSFileCheckoutResponse carried by the message, or null if it carries another one. */
	public static AFSFileCheckoutResponse factory(NetMessage message)
	{
		return decode(message, AFSFileCheckoutResponse.class);
	}

	public AFSFileCheckedOut[] getAFSFileCheckedOut() { return AFSFileCheckedOut; }
	/**
	 * Null is replaced by an empty array. Any other array is kept as passed, not copied.
	 */
	public void setAFSFileCheckedOut(AFSFileCheckedOut[] value) { AFSFileCheckedOut = value == null ? new AFSFileCheckedOut[0] : value; }

	/** Appends a new AFSFileCheckedOut to AFSFileCheckedOut and returns it. */
	public AFSFileCheckedOut growAFSFileCheckedOut()
	{
		AFSFileCheckedOut item = new AFSFileCheckedOut();
		// A Java array cannot grow, so append's result replaces the field. An array read earlier
		// from the getter does not change.
		AFSFileCheckedOut = append(AFSFileCheckedOut, item);
		return item;
	}

	public String getCheckoutFailureReason() { return CheckoutFailureReason; }
	public void setCheckoutFailureReason(String value) { CheckoutFailureReason = value; }

	public boolean getIsCheckoutGranted() { return IsCheckoutGranted; }
	public void setIsCheckoutGranted(boolean value) { IsCheckoutGranted = value; }

	public int getProjectID() { return ProjectID; }
	public void setProjectID(int value) { ProjectID = value; }
}
