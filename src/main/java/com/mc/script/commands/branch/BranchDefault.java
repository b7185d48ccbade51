/*
 * Holds the timeout of a default branch, which is 30 unless set or loaded, and reports itself as
 * conditional. The timeout is saved as "Timeout" in a DataNode named "BranchDefault" and read back
 * from the same key.
 */
package com.mc.script.commands.branch;

import com.mc.common.DataNode;
import com.mc.obmodel.ScriptBranch;
import com.mc.script.commands.element.ElementInstance;

public class BranchDefault extends BranchObject
{
	protected static final String   XML_TYPE = "BranchDefault";
	

	protected int          m_timeout = 30;
	
	//-----------------------------------------------------------
	public BranchDefault(ElementInstance parent, String branchType, String branchName)
	{
		super(parent, branchType, branchName);
	}

	//-----------------------------------------------------------
	public BranchDefault(ElementInstance parent, ScriptBranch scriptBranch, boolean parseXMLData) 
    {
		super(parent, scriptBranch);
				
		// Loading runs after the field initializer has set 30, so a loaded value replaces that
		// default instead of being overwritten by it.
		if (parseXMLData)
		{
			 fromScriptBranch();
		}

    }

	//-----------------------------------------------------------
    public boolean getIsConditional() 
	{
		// Always true for this branch type.
		return true;		
	}

	//-----------------------------------------------------------
	public void setTimeout(int timeout)
	{
		m_timeout = timeout;
	}

	//-----------------------------------------------------------
	public int getTimeout()
	{
		return m_timeout;
	}

 	//-----------------------------------------------------------
	protected void fromDataNodeInternal(DataNode captureNode)
	{
		m_timeout = captureNode.getInt("Timeout");
	}

	//-----------------------------------------------------------
	protected DataNode toDataNode(DataNode captureNode) 
	{
		captureNode.setName(XML_TYPE);
		captureNode.putInt("Timeout", m_timeout);
		return captureNode;
	}
	
	
}
