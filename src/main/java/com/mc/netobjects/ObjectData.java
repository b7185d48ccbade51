package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One object of the object model (com.mc.obmodel): pushed by the access server to fill the client's
 * cache, sent by the client inside a Transaction, and echoed in the TransactionResult. ClassName is
 * the simple name of the obmodel class, ID the object's ID as text, Fields its values by field name
 * (numbers, booleans, text; dates as epoch milliseconds, bytes as base64).
 */
public class ObjectData extends NetObject
{
	private String ClassName;
	private boolean Deleted;
	private Map<String, Object> Fields = new LinkedHashMap<>();
	private String ID;

	public ObjectData()
	{
	}

	public ObjectData(NetSession session)
	{
		super(session);
	}

	/** Returns the ObjectData carried by the message, or null if it carries another one. */
	public static ObjectData factory(NetMessage message)
	{
		return decode(message, ObjectData.class);
	}

	public String getClassName() { return ClassName; }
	public void setClassName(String value) { ClassName = value; }

	public boolean getDeleted() { return Deleted; }
	public void setDeleted(boolean value) { Deleted = value; }

	public Map<String, Object> getFields() { return Fields; }
	public void setFields(Map<String, Object> value) { Fields = value == null ? new LinkedHashMap<>() : value; }

	public String getID() { return ID; }
	public void setID(String value) { ID = value; }
}
