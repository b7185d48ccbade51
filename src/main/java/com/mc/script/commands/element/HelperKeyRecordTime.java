/*
 * Stores one key entry (the VkeyString text, hold and delay times, and a key mode) and round-trips
 * it through a flat DataNode. There are no children, branches or variable references.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.script.commands.branch.BranchObject;

public class HelperKeyRecordTime extends ElementHelper
{
	static public String[] s_visibleFields = new String[] { // NO_UCD
	};

	String m_vkeyString = "";			// property: VkeyString						
	/**
	 * The defaults of 200 and 500 hold only for a freshly constructed object; fromDataNode
	 * replaces them with the stored integers.
	 */
	int m_holdTime = 200;				// property: HoldTime
	int m_delayTime = 500;				// property: DelayTime
	String m_keyMode = "Alpha";			// property: KeyMode

	public HelperKeyRecordTime()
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
	
	public String getVkeyString()
	{
		return m_vkeyString;
	}
	
	public void setVkeyString(String newValue)
	{
		m_vkeyString=newValue;
	}
	
	public int getHoldTime()
	{
		return m_holdTime;
	}
	
	public void setHoldTime(int newValue)
	{
		m_holdTime=newValue;
	}
	
	public int getDelayTime()
	{
		return m_delayTime;
	}
	
	public void setDelayTime(int newValue)
	{
		m_delayTime=newValue;
	}
	
	public String getKeyMode()
	{
		return m_keyMode;
	}
	
	public void setKeyMode(String newValue)
	{
		m_keyMode=newValue;
	}
	
	/**
	 * Always false; VkeyString is not scanned for variables.
	 */
	public boolean containsVariable( String variable )
	{
		return false;
	}
	
	public void renameVariable( String variable, String replace )
	{
	}
	
	public BranchObject[] getElementBranches() {
		return new BranchObject[0];
	}
	
	@Override
	public void fromDataNode(DataNode dataNode)
	{
		fromDataNode(dataNode, false);
	}
	
	/**
	 * Reads the four keys that toDataNode writes; recursive is unused.
	 */
	@Override
	public void fromDataNode(DataNode dataNode, boolean recursive)
	{
		// Attributes

		m_vkeyString=dataNode.getString("VkeyString");
		m_holdTime=dataNode.getInt("HoldTime");
		m_delayTime=dataNode.getInt("DelayTime");
		m_keyMode=dataNode.getString("KeyMode");
	}
	
	@Override
	public DataNode toDataNode(boolean recursive)
	{
		// Tagged "helper" and named after the class, matching the other helpers.
		DataNode dataNode = new DataNode("helper");
		dataNode.setName("HelperKeyRecordTime");
		return toDataNode(dataNode, recursive);
	}
	
	@Override
	public DataNode toDataNode(DataNode dataNode, boolean recursive)
	{
		// Attributes

		dataNode.putString("VkeyString", m_vkeyString);
		dataNode.putInt("HoldTime", m_holdTime);
		dataNode.putInt("DelayTime", m_delayTime);
		dataNode.putString("KeyMode", m_keyMode);

		return dataNode;
	}
	
	@Override
	public String[] getVisisbleFields()
	{
		return s_visibleFields;
	}
}
