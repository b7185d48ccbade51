/*
 * Describes one application file by file id, owning application id, name, extension and size, as
 * an entry in a server listing. factory decodes it from a NetMessage.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of ListCustomerApplicationsResponse.
 */
public class ApplicationFileDescriptor extends NetObject
{
	private int AppFileID;
	private int ApplicationID;
	private String FileExtention;
	private String FileName;
	/**
	 * A long here, while ApplicationFileObject uses an int FileSize, so only this descriptor can
	 * hold sizes above 2,147,483,647 bytes.
	 */
	private long FileSize;

	public ApplicationFileDescriptor()
	{
	}

	public ApplicationFileDescriptor(NetSession session)
	{
		super(session);
	}

	/** Returns the ApplicationFileDescriptor carried by the message, or null if it carries another one. */
	public static ApplicationFileDescriptor factory(NetMessage message)
	{
		return decode(message, ApplicationFileDescriptor.class);
	}

	public int getAppFileID() { return AppFileID; }
	public void setAppFileID(int value) { AppFileID = value; }

	public int getApplicationID() { return ApplicationID; }
	public void setApplicationID(int value) { ApplicationID = value; }

	public String getFileExtention() { return FileExtention; }
	public void setFileExtention(String value) { FileExtention = value; }

	public String getFileName() { return FileName; }
	public void setFileName(String value) { FileName = value; }

	public long getFileSize() { return FileSize; }
	public void setFileSize(long value) { FileSize = value; }
}
