/*
 * Holds the settings of a loop branch: either a fixed loop count or, when the loop is not fixed, a
 * table of name-value pairs, plus a maximum loop count with its own on/off flag. It saves to a
 * DataNode named "BranchLoop". The two maximum-count fields and the fixed flag are always written,
 * then either "LoopCount" or one numbered "Multi" child per table entry. Loading mirrors this, so
 * in fixed mode the table ends up empty and in table mode the loop count keeps its earlier value,
 * 1 unless it was set.
 */
package com.mc.script.commands.branch;

import com.mc.common.DataNode;
import com.mc.common.Stringtable;
import com.mc.obmodel.ScriptBranch;
import com.mc.script.commands.element.ElementInstance;

public class BranchLoop extends BranchObject
{
	protected static final String XML_BRANCH = "branch";
	protected static final String   XML_TYPE = "BranchLoop";
	
	protected boolean				m_fixedLoop = true;		
	protected boolean				m_maxLoopEnabled = false;
	protected int					m_loopCount = 1;
	protected int					m_maxLoopCount = 1;
	protected Stringtable			m_multiValues = new Stringtable();

	//-----------------------------------------------------------
	public BranchLoop(ElementInstance parent, String branchType, String branchName)
	{
		super(parent, branchType, branchName);
	}

	//-----------------------------------------------------------
	public BranchLoop(ElementInstance parent, ScriptBranch scriptBranch, boolean parseXMLData) 
    {
		super(parent, scriptBranch);
		
 		// Parsing follows super() and the field initializers, so the loaded settings replace the
 		// defaults instead of being reset by them.
 		if (parseXMLData)
		{
			 fromScriptBranch();
		}
    }


	//-----------------------------------------------------------
    public void setFixedLoop(boolean fixedLoop) 
	{
		m_fixedLoop = fixedLoop;		
	}
	
	//-----------------------------------------------------------
    public boolean getFixedLoop() 
	{
		return m_fixedLoop;		
	}


	//-----------------------------------------------------------
	public void setLoopCount(int loopCount)
	{
		m_loopCount = loopCount;
	}

	//-----------------------------------------------------------
	public int getLoopCount()
	{
		return m_loopCount;
	}

	//-----------------------------------------------------------
	public void setMaxLoopCount(int loopCount)
	{
		m_maxLoopCount = loopCount;
	}

	//-----------------------------------------------------------
	public int getMaxLoopCount()
	{
		return m_maxLoopCount;
	}

	//-----------------------------------------------------------
	public void setMaxLoopEnabled(boolean enabled)
	{
		m_maxLoopEnabled = enabled;
	}

	//-----------------------------------------------------------
	public boolean getMaxLoopEnabled()
	{
		return m_maxLoopEnabled;
	}

	//-----------------------------------------------------------
    public Stringtable getMultiValues() 
	{
		// Gives back a copy, so edits to it do not change this branch; setMultiValues stores the
		// given table without copying.
		Stringtable newTable = new Stringtable();
		newTable.putStringtable(m_multiValues);
		return newTable;
	}

	//-----------------------------------------------------------
    public void setMultiValues(Stringtable newTable) 
	{
		m_multiValues = newTable;		
	}

 	//-----------------------------------------------------------
	protected void fromDataNodeInternal(DataNode loopNode)
	{

		// Cleared first so a reload does not add to pairs left from an earlier load.
		m_multiValues = new Stringtable();
		
		// The maximum-count settings are read in both modes, whatever the fixed flag says.
		m_maxLoopEnabled = loopNode.getBool("MaxLoopEnabled");
		m_maxLoopCount = loopNode.getInt("MaxLoopCount");
		m_fixedLoop = loopNode.getBool("FixedLoop");

		if (m_fixedLoop)
		{
			m_loopCount = loopNode.getInt("LoopCount");
		}				
		else
		{
			DataNode[] variables = loopNode.findChildren("Multi");
			for (int iVar = 0; iVar < variables.length; iVar++)
			{
				// Used only when the loop is not fixed; each "Multi" child adds one name-value
				// pair.
				m_multiValues.put(variables[iVar].getString("VariableName"), variables[iVar].getString("VariableValue"));
			}
		}
		
	}

	//-------------------------------------------------------------------
	protected DataNode toDataNode(DataNode loopNode) 
	{
		loopNode.setName(XML_TYPE);
		loopNode.putBool("MaxLoopEnabled", m_maxLoopEnabled);
		loopNode.putInt("MaxLoopCount", m_maxLoopCount);
		loopNode.putBool("FixedLoop", m_fixedLoop);		

		if (m_fixedLoop)
		{
			loopNode.putInt("LoopCount", m_loopCount);
		}
		else
		{
			for (int iVar = 0; iVar < m_multiValues.size(); iVar++)
			{
				// Children are numbered from 1, so a two-entry table yields "Multi" children "1"
				// and "2", each pairing the same index of keys() and values().
				DataNode subNode = loopNode.newChild("Multi", Integer.toString(iVar +1));
				subNode.putString("VariableName", m_multiValues.keys()[iVar]);
				subNode.putString("VariableValue", m_multiValues.values()[iVar]);				
			}
		}
		return loopNode;
	}
	
}
