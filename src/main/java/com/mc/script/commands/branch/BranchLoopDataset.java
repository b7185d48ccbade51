/*
 * Represents a dataset loop branch that carries no settings of its own. Loading reads nothing, and
 * saving only names the node "BranchLoopDataset", so everything else in the saved node comes from
 * the base class.
 */
package com.mc.script.commands.branch;

import com.mc.common.DataNode;
import com.mc.obmodel.ScriptBranch;
import com.mc.script.commands.element.ElementInstance;

public class BranchLoopDataset extends BranchObject
{
	protected static final String XML_BRANCH = "branch";
	protected static final String   XML_TYPE = "BranchLoopDataset";
	


	//-----------------------------------------------------------
	public BranchLoopDataset(ElementInstance parent, String branchType, String branchName)
	{
		super(parent, branchType, branchName);
	}

	//-----------------------------------------------------------
	public BranchLoopDataset(ElementInstance parent, ScriptBranch branch, boolean parseXMLData) 
    {
		super(parent, branch);
		
 		if (parseXMLData)
		{
			 // The parse is still passed on to the base class when requested, though this class
			 // adds no fields for it to fill.
			 fromScriptBranch();
		}
    }


 	//-----------------------------------------------------------
	protected void fromDataNodeInternal(DataNode captureNode)
	{
	}

	//-------------------------------------------------------------------
	protected DataNode toDataNode(DataNode dataNode) 
	{
		// Naming the node is this type's whole contribution to the saved data.
		dataNode.setName(XML_TYPE);
		return dataNode;
	}
}
