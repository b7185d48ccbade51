/*
 * Stores an object identifier, a use-description flag, a scroll direction and size kept as the int
 * values of OnDeviceScroll enums, and a device XML string, with getters and setters for each. It
 * saves them to a DataNode and loads them back under matching keys. It holds no variable
 * references and no branches.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.device.commands.service.OnDeviceScroll;
import com.mc.script.commands.branch.BranchObject;

public class HelperWaitObject extends ElementHelper
{
	public static String[] s_visibleFields = {};

	String m_textToClick = "";
	boolean m_useDescription = false;
	/**
	 * Kept as the enum's intVal so it serializes as a plain int; the defaults are NONE and SMALL
	 * until a load or setter replaces them.
	 */
	int m_scrollDirection = OnDeviceScroll.ScrollDirection.NONE.intVal;
	int m_scrollSize = OnDeviceScroll.ScrollSize.SMALL.intVal;
	String m_deviceXMLString = "";

	//functions
	public HelperWaitObject()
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

	/**
	 * Backed by m_textToClick, which is stored under the "ObjectId" key in both directions.
	 */
	public String getObjectId()
	{
		return m_textToClick;
	}

	public void setObjectId(String newValue)
	{
		m_textToClick = newValue;
	}

	public boolean getUseDescription()
	{
		return m_useDescription;
	}

	public void setUseDescription(boolean newValue)
	{
		m_useDescription = newValue;
	}

	public int getScrollDirection()
	{
		return m_scrollDirection;
	}

	public void setScrollDirection(int newValue)
	{
		m_scrollDirection = newValue;
	}

	public int getScrollSize()
	{
		return m_scrollSize;
	}

	public void setScrollSize(int newValue)
	{
		m_scrollSize = newValue;
	}

	public String getDeviceXMLString()
	{
		return m_deviceXMLString;
	}

	public void setDeviceXMLString(String newValue)
	{
		m_deviceXMLString = newValue;
	}

	/**
	 * Holds no variable references, so this always answers false and renameVariable does nothing.
	 */
	public boolean containsVariable(String variable)
	{
		return false;
	}

	public void renameVariable(String variable, String replace)
	{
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
		m_textToClick = dataNode.getString("ObjectId");
		m_useDescription = dataNode.getBool("UseDescription");
		m_scrollDirection = dataNode.getInt("ScrollDirection");
		m_scrollSize = dataNode.getInt("ScrollSize");
		m_deviceXMLString = dataNode.getString("DeviceXMLString");
	}

	public DataNode toDataNode(boolean recursive)
	{
		DataNode dataNode = new DataNode("helper");
		// The name "HelperWaitObject" is what HelperWaitObjectBase.fromDataNode searches for when
		// it loads its nested object helper.
		dataNode.setName("HelperWaitObject");
		return toDataNode(dataNode, recursive);
	}

	public DataNode toDataNode(DataNode dataNode, boolean recursive)
	{
		dataNode.putString("ObjectId", m_textToClick);
		dataNode.putBool("UseDescription", m_useDescription);
		dataNode.putInt("ScrollDirection", m_scrollDirection);
		dataNode.putInt("ScrollSize", m_scrollSize);
		dataNode.putString("DeviceXMLString", m_deviceXMLString);
		return dataNode;
	}

	public String[] getVisisbleFields()
	{
		return s_visibleFields;
	}
}
