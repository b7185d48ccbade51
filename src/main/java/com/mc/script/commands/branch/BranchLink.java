/*
 * Holds the data of a link branch as either a single variable name and value or a table of
 * name-value pairs, chosen by the single-value flag. Saving writes a DataNode named "BranchLink"
 * that holds the flag and then either the two single fields or one numbered "Multi" child per
 * table entry. Loading first empties the table and then reads only what the flag selects, so in
 * table mode the single name and value keep whatever they held before.
 */
package com.mc.script.commands.branch;

import com.mc.common.DataNode;
import com.mc.common.Stringtable;
import com.mc.obmodel.ScriptBranch;
import com.mc.script.commands.element.ElementInstance;

public class BranchLink extends BranchObject
{
	protected static final String XML_BRANCH = "branch";
	protected static final String   XML_TYPE = "BranchLink";
	
	protected boolean				m_singleValue = true;		
	protected String           	    m_variableName = "";
	protected String               	m_variableValue = "";
	protected Stringtable			m_multiValues = new Stringtable();

	//-----------------------------------------------------------
	public BranchLink(ElementInstance parent, String branchType, String branchName)
	{
		super(parent, branchType, branchName);
	}

	//-----------------------------------------------------------
	public BranchLink(ElementInstance parent, ScriptBranch scriptBranch, boolean parseXMLData) 
    {
		super(parent, scriptBranch);
		
 		// The parse comes after super() and after the field initializers, so the defaults declared
 		// on the fields cannot overwrite the loaded data.
 		if (parseXMLData)
		{
			 fromScriptBranch();
		}
    }

	//-----------------------------------------------------------
    public void setSingleValue(boolean singleValue) 
	{
		m_singleValue = singleValue;		
	}
	
	//-----------------------------------------------------------
    public boolean getSingleValue() 
	{
		return m_singleValue;		
	}


	//-----------------------------------------------------------
	public void setVariableName(String variableName)
	{
		m_variableName = variableName;
	}

	//-----------------------------------------------------------
	public void setVariableValue(String variableValue)
	{
		m_variableValue = variableValue;
	}

	//-----------------------------------------------------------
	public String getVariableName()
	{
		return m_variableName;
	}

	//-----------------------------------------------------------
	public String getVariableValue()
	{
		return m_variableValue;
	}

	//-----------------------------------------------------------
    public Stringtable getMultiValues() 
	{
		// Returns a copy so callers cannot change this branch through it, while setMultiValues
		// keeps a reference to the table it is given.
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
	protected void fromDataNodeInternal(DataNode captureNode)
	{

		// Starting from an empty table stops a second load from mixing in pairs from the first,
		// and in single-value mode the table is left empty.
		m_multiValues = new Stringtable();
		
		m_singleValue = captureNode.getBool("SingleValue");

		if (m_singleValue)
		{
			m_variableName = captureNode.getString("VariableName");
			m_variableValue = captureNode.getString("VariableValue");
		}				
		else
		{
			DataNode[] variables = captureNode.findChildren("Multi");
			for (int iVar = 0; iVar < variables.length; iVar++)
			{
				// Every "Multi" child adds one name-value pair.
				m_multiValues.put(variables[iVar].getString("VariableName"), variables[iVar].getString("VariableValue"));
			}
		}
		
	}

	//-------------------------------------------------------------------
	protected DataNode toDataNode(DataNode captureNode) 
	{
		captureNode.setName(XML_TYPE);

		captureNode.putBool("SingleValue", m_singleValue);

		if (m_singleValue)
		{
			captureNode.putString("VariableName", m_variableName);
			captureNode.putString("VariableValue", m_variableValue);
		}
		else
		{
			for (int iVar = 0; iVar < m_multiValues.size(); iVar++)
			{
				// Child names count from 1, so a one-entry table writes a single child "1" holding
				// the entry at index 0 of keys() and values().
				DataNode subNode = captureNode.newChild("Multi", Integer.toString(iVar +1));
				subNode.putString("VariableName", m_multiValues.keys()[iVar]);
				subNode.putString("VariableValue", m_multiValues.values()[iVar]);				
			}
		}
		return captureNode;
	}
	
}
