package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the ensemble server for a device.
 */
public class StartTrace extends NetObject
{
	private String MaxPcapSize;
	private String OutPutFileName;
	private String timeout;
	private ProcessList[] ProcessList = new ProcessList[0];

	public StartTrace()
	{
	}

	public StartTrace(NetSession session)
	{
		super(session);
	}

	/** Returns the StartTrace carried by the message, or null if it carries another one. */
	public static StartTrace factory(NetMessage message)
	{
		return decode(message, StartTrace.class);
	}

	public String getMaxPcapSize() { return MaxPcapSize; }
	public void setMaxPcapSize(String value) { MaxPcapSize = value; }

	public String getOutPutFileName() { return OutPutFileName; }
	public void setOutPutFileName(String value) { OutPutFileName = value; }

	public String gettimeout() { return timeout; }
	public void settimeout(String value) { timeout = value; }

	public ProcessList[] getProcessList() { return ProcessList; }
	public void setProcessList(ProcessList[] value) { ProcessList = value == null ? new ProcessList[0] : value; }

	/** Appends a new ProcessList to ProcessList and returns it. */
	public ProcessList growProcessList()
	{
		ProcessList item = new ProcessList();
		ProcessList = append(ProcessList, item);
		return item;
	}
}
