package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the access server: the changes of one commit, in order. Each ObjectData is an object
 * to create (an ID the server doesn't know; a negative number is a temporary ID for the server to
 * replace), to change (only the changed fields) or to delete. The server answers TransactionResult.
 */
public class Transaction extends NetObject
{
	private String Name;
	private ObjectData[] ObjectData = new ObjectData[0];
	private int XactID;

	public Transaction()
	{
	}

	public Transaction(NetSession session)
	{
		super(session);
	}

	/** Returns the Transaction carried by the message, or null if it carries another one. */
	public static Transaction factory(NetMessage message)
	{
		return decode(message, Transaction.class);
	}

	public String getName() { return Name; }
	public void setName(String value) { Name = value; }

	public ObjectData[] getObjectData() { return ObjectData; }
	public void setObjectData(ObjectData[] value) { ObjectData = value == null ? new ObjectData[0] : value; }

	/** Appends a new ObjectData to ObjectData and returns it. */
	public ObjectData growObjectData()
	{
		ObjectData item = new ObjectData();
		ObjectData = append(ObjectData, item);
		return item;
	}

	public int getXactID() { return XactID; }
	public void setXactID(int value) { XactID = value; }
}
