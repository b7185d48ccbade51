/*
 * Stores a path string and an ordered array of HelperScriptParam children, and saves them to a
 * DataNode or loads them back. Grow, remove and reset manage the array by replacing it with a new
 * one. Variable lookups and renames are delegated to the params only.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.script.commands.branch.BranchObject;

public class HelperWaitState extends ElementHelper
{
	public static String[] s_visibleFields = {};

	/**
	 * Null until it is set or loaded, and toDataNode writes whatever value it holds under "Path".
	 */
	String m_path = null;
	HelperScriptParam[] m_helperScriptParam = new HelperScriptParam[0];

	//functions
	public HelperWaitState()
	{
	}

	public boolean supportsChildren()
	{
		return false;
	}

	public boolean supportsReturn()
	{
		return false;
	}

	public String getPath()
	{
		return m_path;
	}

	public void setPath(String newValue)
	{
		m_path = newValue;
	}

	public HelperScriptParam growHelperScriptParam()
	{
		HelperScriptParam newObj = new HelperScriptParam();
		HelperScriptParam[] oldArray = m_helperScriptParam;
		// Copies into an array one longer and appends the new param. For example, 3 params become
		// 4, with the new one at index 3, returned for the caller to fill.
		m_helperScriptParam = new HelperScriptParam[m_helperScriptParam.length + 1];
		for(int i = 0; i < oldArray.length; i++)
			m_helperScriptParam[i] = oldArray[i];
		m_helperScriptParam[oldArray.length] = newObj;
		return newObj;
	}

	public void removeHelperScriptParam(HelperScriptParam oldVar)
	{
		HelperScriptParam[] oldArray = m_helperScriptParam;
		// The param must be in the array, matched by reference, because the new array is sized one
		// shorter before the scan; entries after the match shift down one slot.
		m_helperScriptParam = new HelperScriptParam[oldArray.length - 1];
		boolean foundVar = false;
		for(int i = 0; i < oldArray.length; i++)
		{
			if(oldArray[i] == oldVar)
				foundVar = true;
			else if(foundVar)
				m_helperScriptParam[i - 1] = oldArray[i];
			else
				m_helperScriptParam[i] = oldArray[i];
		}
	}

	public HelperScriptParam[] getHelperScriptParam()
	{
		return m_helperScriptParam;
	}

	public void resetHelperScriptParam()
	{
		m_helperScriptParam = new HelperScriptParam[0];
	}

	public boolean containsVariable(String variable)
	{
		// Only the params are searched; the path string is never checked for variables.
		for(int i = 0; i < m_helperScriptParam.length; i++)
			if(m_helperScriptParam[i].containsVariable(variable) == true)
				return true;
		return false;
	}

	public void renameVariable(String variable, String replace)
	{
		for(int i = 0; i < m_helperScriptParam.length; i++)
			m_helperScriptParam[i].renameVariable(variable, replace);
	}

	public BranchObject[] getElementBranches()
	{
		return new BranchObject[0];
	}

	//dataNode functions
	public void fromDataNode(DataNode dataNode)
	{
		fromDataNode(dataNode, false);
	}

	public void fromDataNode(DataNode dataNode, boolean recursive)
	{
		m_path = dataNode.getString("Path");
		// Clearing first drops params from earlier state, then one param is grown and filled per
		// child node, in the order findChildren returns them.
		resetHelperScriptParam();
		DataNode[] helperScriptParamNodes = dataNode.findChildren("helper", "HelperScriptParam");
		for(int i = 0; i < helperScriptParamNodes.length; i++)
		{
			HelperScriptParam newObj = growHelperScriptParam();
			newObj.fromDataNode(helperScriptParamNodes[i], recursive);
		}
	}

	public DataNode toDataNode(boolean recursive)
	{
		DataNode dataNode = new DataNode("helper");
		dataNode.setName("HelperWaitState");
		return toDataNode(dataNode, recursive);
	}

	public DataNode toDataNode(DataNode dataNode, boolean recursive)
	{
		dataNode.putString("Path", m_path);
		// Params are written as child nodes in array order, which is the order fromDataNode
		// rebuilds them in.
		for(int i = 0; i < m_helperScriptParam.length; i++)
			dataNode.addChild(m_helperScriptParam[i].toDataNode(recursive));
		return dataNode;
	}

	public String[] getVisisbleFields()
	{
		return s_visibleFields;
	}
}
