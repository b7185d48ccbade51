/*
 * Describes one application file sent in an AddApplicationRequest: id, name, extension, size,
 * creation date and the file's bytes in Data. It also carries a NumBlocks count and a
 * UseBlocksTable flag, which relate to the ApplicationFileBlockObject entries of the same request.
 * factory decodes it from a NetMessage.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

import java.util.Date;

/**
 * Part of AddApplicationRequest.
 */
public class ApplicationFileObject extends NetObject
{
	/**
	 * A java.util.Date is mutable and the setter stores the reference it is given, so changing
	 * that Date later also changes this field.
	 */
	private Date CreatedAt;
	private byte[] Data;
	private String Extention;
	/**
	 * An int, so a size tops out at 2,147,483,647 bytes, below what the long FileSize of
	 * ApplicationFileDescriptor allows.
	 */
	private int FileSize;
	private int ID;
	private String Name;
	private int NumBlocks;
	private boolean UseBlocksTable;

	public ApplicationFileObject()
	{
	}

	public ApplicationFileObject(NetSession session)
	{
		super(session);
	}

	/** Returns the ApplicationFileObject carried by the message, or null if it carries another one. */
	public static ApplicationFileObject factory(NetMessage message)
	{
		return decode(message, ApplicationFileObject.class);
	}

	public Date getCreatedAt() { return CreatedAt; }
	public void setCreatedAt(Date value) { CreatedAt = value; }

	public byte[] getData() { return Data; }
	public void setData(byte[] value) { Data = value; }

	public String getExtention() { return Extention; }
	public void setExtention(String value) { Extention = value; }

	public int getFileSize() { return FileSize; }
	public void setFileSize(int value) { FileSize = value; }

	public int getID() { return ID; }
	public void setID(int value) { ID = value; }

	public String getName() { return Name; }
	public void setName(String value) { Name = value; }

	public int getNumBlocks() { return NumBlocks; }
	public void setNumBlocks(int value) { NumBlocks = value; }

	public boolean getUseBlocksTable() { return UseBlocksTable; }
	public void setUseBlocksTable(boolean value) { UseBlocksTable = value; }
}
