/*
 * Holds a macro script element: a macro name, a checkpoint flag, a comment and an ordered list of
 * helper parameters, with no children, return or branches. Its state is loaded when the
 * constructor is asked to parse, or read from and written to a DataNode tree. Variable lookups and
 * renames are passed on to each helper parameter.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

public class Macro extends ElementInstance
{
	/**
	 * Returned by getVisisbleFields; the names match the DataNode keys used by toDataNode and
	 * fromDataNode.
	 */
	static public String[] s_visibleFields = {
		"MacroName",
		"CheckPoint",
		"Comment",
	};
	
	String m_macroName = "";
	boolean m_isCheckPoint = false;
	String m_comment = "";
	/**
	 * Starts as an empty array rather than null, so the loops below run zero times when there are
	 * no helpers.
	 */
	HelperScriptParam[] m_helperScriptParam = new HelperScriptParam[0];

	public Macro(ScriptElement scriptElement, boolean parseXMLData )
	{
		super( scriptElement );
		
		if( parseXMLData )
			fromScriptElement();
	}
	
	@Override
	public boolean supportsChildren()
	{
		return false;
	}
	
	@Override
	public boolean supportsReturn()
	{
		return false;
	}
	
	public String getMacroName() { return m_macroName; }
	public void setMacroName(String newValue) { m_macroName = newValue; }
	@Override
	public boolean getCheckPoint() { return ElementInstance.isSnapshotDisabled() ? false : m_isCheckPoint; }
	@Override
	public void setCheckPoint(boolean newValue) { m_isCheckPoint = newValue; }
	@Override
	public String getComment() { return m_comment; }
	@Override
	public void setComment(String newValue) { m_comment = newValue; }
	
	/**
	 * Copies into an array one slot longer and puts the new object last, e.g. length 2 becomes 3
	 * with the new helper at index 2; the caller fills the returned object.
	 */
	public HelperScriptParam growHelperScriptParam()
	{
		HelperScriptParam newObj = new HelperScriptParam();
		HelperScriptParam[] oldArray = m_helperScriptParam;
		m_helperScriptParam = new HelperScriptParam[m_helperScriptParam.length+1];
		for( int i=0; i<oldArray.length; i++ )
			m_helperScriptParam[i] = oldArray[i];
		
		m_helperScriptParam[oldArray.length] = newObj;
		return newObj;
	}
	
	public void removeHelperScriptParam(HelperScriptParam oldVar)
	{
		HelperScriptParam[] oldArray = m_helperScriptParam;
		// Matches by reference and shifts later entries left by one, e.g. removing b from [a,b,c]
		// gives [a,c].
		m_helperScriptParam = new HelperScriptParam[oldArray.length-1];
		boolean foundVar = false;
		for( int i=0; i<oldArray.length; i++ )
		{
			if( oldArray[i] == oldVar )
				foundVar = true;
			else if( foundVar )
				m_helperScriptParam[i-1] = oldArray[i];
			else
				m_helperScriptParam[i] = oldArray[i];
		}
	}
	
	public HelperScriptParam[] getHelperScriptParam() { return m_helperScriptParam; }
	public void resetHelperScriptParam() { m_helperScriptParam = new HelperScriptParam[0]; }
	
	@Override
	public boolean containsVariable(String variable)
	{
		for( int iHelperScriptParam=0; iHelperScriptParam < m_helperScriptParam.length; iHelperScriptParam++ )
			if( m_helperScriptParam[iHelperScriptParam].containsVariable(variable) )
				return true;
		
		return false;
	}
	
	@Override
	public void renameVariable(String variable, String replace)
	{
		for( int iHelperScriptParam=0; iHelperScriptParam < m_helperScriptParam.length; iHelperScriptParam++ )
			m_helperScriptParam[iHelperScriptParam].renameVariable(variable, replace);
	}

	@Override
	public BranchObject[] getElementBranches()
	{
		return new BranchObject[]{};
	}
	
	@Override
	public void fromDataNode(DataNode dataNode)
	{
		fromDataNode(dataNode, false);
	}
	
	@Override
	public void fromDataNode(DataNode dataNode, boolean recursive)
	{
		// Reads the base fields under the same keys that toDataNode writes.
		m_id = dataNode.getInt("ID");
		m_desc = dataNode.get("desc");
		m_xPos = dataNode.getInt("X");
		m_yPos = dataNode.getInt("Y");
		
		m_macroName = dataNode.getString("MacroName");
		m_isCheckPoint = dataNode.getBool("CheckPoint");
		m_comment = dataNode.getString("Comment");

		// Clearing first keeps a repeated load from appending to helpers from an earlier load.
		resetHelperScriptParam();
		DataNode[] helpHelperScriptParam = dataNode.findChildren("helper","HelperScriptParam");
		for( int iHelperScriptParam=0; iHelperScriptParam < helpHelperScriptParam.length; iHelperScriptParam++ )
		{
			HelperScriptParam newObj = growHelperScriptParam();
			newObj.fromDataNode(helpHelperScriptParam[iHelperScriptParam], recursive);
		}
	}
	
	@Override
	public DataNode toDataNode(boolean recursive)
	{
		// Wraps the fields in a "command" node named "Macro"; the overload below fills a node the
		// caller supplies.
		DataNode dataNode = new DataNode("command");
		dataNode.setName("Macro");
		return toDataNode(dataNode, recursive);
	}
	
	public DataNode toDataNode(DataNode dataNode, boolean recursive)
	{
  		dataNode.putInt("ID", m_id);
  		dataNode.put("desc", m_desc);
  		dataNode.putInt("X", m_xPos);
  		dataNode.putInt("Y", m_yPos);
  		dataNode.putString("MacroName", m_macroName);
  		dataNode.putBool("CheckPoint", m_isCheckPoint);
  		dataNode.putString("Comment", m_comment);

		// Helpers are added as children in array order, and fromDataNode appends them in the order
		// it finds them.
		for( int iHelperScriptParam=0; iHelperScriptParam < m_helperScriptParam.length; iHelperScriptParam++ )
			dataNode.addChild(m_helperScriptParam[iHelperScriptParam].toDataNode(recursive));
		
		return dataNode;
	}
	
	@Override
	public String[] getVisisbleFields()
	{
		return s_visibleFields;
	}
}
