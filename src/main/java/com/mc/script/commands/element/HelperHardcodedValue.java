/*
 * Holds a value and its type as two strings and copies them to and from a DataNode under the keys
 * Value and Type; nothing else is stored.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.script.commands.branch.BranchObject;

public class HelperHardcodedValue extends ElementHelper
{
	static public String[] s_visibleFields = new String[] { // NO_UCD
	};

	String m_value = "";						// property: Value
	String m_type = "";							// property: Type

	public HelperHardcodedValue()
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
	
	public String getValue()
	{
		return m_value;
	}
	
	public void setValue(String newValue)
	{
		m_value=newValue;
	}
	
	public String getType()
	{
		return m_type;
	}
	
	public void setType(String newValue)
	{
		m_type=newValue;
	}
	
	/**
	 * Always false: the value is not scanned for variable references, even though it is free text.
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
	 * recursive is ignored; both fields are overwritten from the node.
	 */
	@Override
	public void fromDataNode(DataNode dataNode, boolean recursive)
	{
		// Attributes

		m_value=dataNode.getString("Value");
		m_type=dataNode.getString("Type");
	}
	
	@Override
	public DataNode toDataNode(boolean recursive)
	{
		// Tagged "helper" and named after the class.
		DataNode dataNode = new DataNode("helper");
		dataNode.setName("HelperHardcodedValue");
		return toDataNode(dataNode, recursive);
	}
	
	@Override
	public DataNode toDataNode(DataNode dataNode, boolean recursive)
	{
		// Attributes

		dataNode.putString("Value", m_value);
		dataNode.putString("Type", m_type);

		return dataNode;
	}
	
	@Override
	public String[] getVisisbleFields()
	{
		return s_visibleFields;
	}
}
