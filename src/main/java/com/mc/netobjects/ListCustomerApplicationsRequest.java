package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the access server.
 */
public class ListCustomerApplicationsRequest extends NetObject
{
	private int CustomerID;

	public ListCustomerApplicationsRequest()
	{
	}

	public ListCustomerApplicationsRequest(NetSession session)
	{
		super(session);
	}

	/** Returns the ListCustomerApplicationsRequest carried by the message, or null if it carries another one. */
	public static ListCustomerApplicationsRequest factory(NetMessage message)
	{
		return decode(message, ListCustomerApplicationsRequest.class);
	}

	public int getCustomerID() { return CustomerID; }
	public void setCustomerID(int value) { CustomerID = value; }
}
