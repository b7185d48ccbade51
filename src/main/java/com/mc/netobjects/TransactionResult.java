package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server: answers the Transaction with the same XactID. On success ObjectData[i] is
 * the server's copy of the transaction's ObjectData[i], with the ID it gave a new object and, in
 * fields ending in "ID", temporary IDs replaced by those. On failure Error says why; nothing was
 * applied.
 */
public class TransactionResult extends NetObject
{
	private String Error;
	private ObjectData[] ObjectData = new ObjectData[0];
	private boolean Success;
	private int XactID;

	public TransactionResult()
	{
	}

	public TransactionResult(NetSession session)
	{
		super(session);
	}

	/** Returns the TransactionResult carried by the message, or null if it carries another one. */
	public static TransactionResult factory(NetMessage message)
	{
		return decode(message, TransactionResult.class);
	}

	public String getError() { return Error; }
	public void setError(String value) { Error = value; }

	public ObjectData[] getObjectData() { return ObjectData; }
	public void setObjectData(ObjectData[] value) { ObjectData = value == null ? new ObjectData[0] : value; }

	/** Appends a new ObjectData to ObjectData and returns it. */
	public ObjectData growObjectData()
	{
		ObjectData item = new ObjectData();
		ObjectData = append(ObjectData, item);
		return item;
	}

	public boolean getSuccess() { return Success; }
	public void setSuccess(boolean value) { Success = value; }

	public int getXactID() { return XactID; }
	public void setXactID(int value) { XactID = value; }
}
