/*
 * Carries two descriptor arrays and a Success flag. Both arrays start empty, and the setters turn
 * null into an empty array, so the getters never return null and callers can loop over them
 * without a null check. The grow methods add one default entry at a time and hand it back for the
 * caller to fill in.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class ListCustomerApplicationsResponse extends NetObject
{
	private ApplicationDescriptor[] ApplicationDescriptor = new ApplicationDescriptor[0];
	private ApplicationFileDescriptor[] ApplicationFileDescriptor = new ApplicationFileDescriptor[0];
	private boolean Success;

	public ListCustomerApplicationsResponse()
	{
	}

	public ListCustomerApplicationsResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the ListCustomerApplicationsResponse carried by the message, or null if it carries another one. */
	public static ListCustomerApplicationsResponse factory(NetMessage message)
	{
		return decode(message, ListCustomerApplicationsResponse.class);
	}

	public ApplicationDescriptor[] getApplicationDescriptor() { return ApplicationDescriptor; }
	/**
	 * A non-null array is stored as the same reference, so any later change the caller makes to
	 * that array also shows here.
	 */
	public void setApplicationDescriptor(ApplicationDescriptor[] value) { ApplicationDescriptor = value == null ? new ApplicationDescriptor[0] : value; }

	/** Appends a new ApplicationDescriptor to ApplicationDescriptor and returns it. */
	public ApplicationDescriptor growApplicationDescriptor()
	{
		ApplicationDescriptor item = new ApplicationDescriptor();
		// Java arrays cannot grow, so the field takes append's result; an array fetched earlier
		// from the getter keeps its old length. Starting from an empty array, two calls leave the
		// field at length 2.
		ApplicationDescriptor = append(ApplicationDescriptor, item);
		return item;
	}

	public ApplicationFileDescriptor[] getApplicationFileDescriptor() { return ApplicationFileDescriptor; }
	public void setApplicationFileDescriptor(ApplicationFileDescriptor[] value) { ApplicationFileDescriptor = value == null ? new ApplicationFileDescriptor[0] : value; }

	/** Appends a new ApplicationFileDescriptor to ApplicationFileDescriptor and returns it. */
	public ApplicationFileDescriptor growApplicationFileDescriptor()
	{
		ApplicationFileDescriptor item = new ApplicationFileDescriptor();
		// Works the same way as growApplicationDescriptor, but on the second array; the two arrays
		// grow independently and need not match in length.
		ApplicationFileDescriptor = append(ApplicationFileDescriptor, item);
		return item;
	}

	public boolean getSuccess() { return Success; }
	public void setSuccess(boolean value) { Success = value; }
}
