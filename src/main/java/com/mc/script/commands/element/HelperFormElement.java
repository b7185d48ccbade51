/*
 * Holds six text properties describing a form element (id, name, type, a value to set, a current
 * value and an action) and converts them to and from a DataNode under matching keys. Every field
 * starts empty. The class has no sub-helpers or branches and reports no variable references.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.script.commands.branch.BranchObject;

public class HelperFormElement extends ElementHelper
{
	static public String[] s_visibleFields = new String[] { // NO_UCD
	};

	String m_id = "";					// property: Id 
	String m_elementName = "";			// property: ElementName 
	String m_elementType = "";			// property: ElementType 
	/**
	 * ElementSetValue and ElementValue are two distinct properties stored under distinct keys;
	 * both converters keep each one paired with its own key.
	 */
	String m_elementSetValue = "";		// property: ElementSetValue 
	String m_elementValue = "";			// property: ElementValue 
	String m_action = "";				// property: Action 

	public HelperFormElement()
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
	
	public String getId()
	{
		return m_id;
	}
	
	public void setId(String newValue)
	{
		m_id=newValue;
	}
	
	public String getElementName()
	{
		return m_elementName;
	}
	
	public void setElementName(String newValue)
	{
		m_elementName=newValue;
	}
	
	public String getElementType()
	{
		return m_elementType;
	}
	
	public void setElementType(String newValue)
	{
		m_elementType=newValue;
	}
	
	public String getElementSetValue()
	{
		return m_elementSetValue;
	}
	
	public void setElementSetValue(String newValue)
	{
		m_elementSetValue=newValue;
	}
	
	public String getElementValue()
	{
		return m_elementValue;
	}
	
	public void setElementValue(String newValue)
	{
		m_elementValue=newValue;
	}
	
	public String getAction()
	{
		return m_action;
	}
	
	public void setAction(String newValue)
	{
		m_action=newValue;
	}
	
	/**
	 * Always false; none of the six strings is scanned for variables.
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
	 * Reads all six keys, replacing the empty defaults; recursive has no effect here.
	 */
	@Override
	public void fromDataNode(DataNode dataNode, boolean recursive)
	{
		// Attributes

		m_id=dataNode.getString("Id");
		m_elementName=dataNode.getString("ElementName");
		m_elementType=dataNode.getString("ElementType");
		m_elementSetValue=dataNode.getString("ElementSetValue");
		m_elementValue=dataNode.getString("ElementValue");
		m_action=dataNode.getString("Action");
	}
	
	@Override
	public DataNode toDataNode(boolean recursive)
	{
		// Tagged "helper" and named after the class, as the other helpers do.
		DataNode dataNode = new DataNode("helper");
		dataNode.setName("HelperFormElement");
		return toDataNode(dataNode, recursive);
	}
	
	/**
	 * Writes the same six keys that fromDataNode reads into the node it is given, and returns that
	 * node so the one-argument overload can pass it straight back.
	 */
	@Override
	public DataNode toDataNode(DataNode dataNode, boolean recursive)
	{
		// Attributes

		dataNode.putString("Id", m_id);
		dataNode.putString("ElementName", m_elementName);
		dataNode.putString("ElementType", m_elementType);
		dataNode.putString("ElementSetValue", m_elementSetValue);
		dataNode.putString("ElementValue", m_elementValue);
		dataNode.putString("Action", m_action);

		return dataNode;
	}
	
	@Override
	public String[] getVisisbleFields()
	{
		return s_visibleFields;
	}
}
