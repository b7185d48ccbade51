/*
 * Stores use-description, scroll direction, scroll size and device XML settings, plus a persisted
 * ActiveVariableHelper string. It can also own an optional HelperWaitTextObject and an optional
 * HelperWaitObject. Each nested helper is created lazily by its getAlways method and is saved as a
 * child node named after its class. On load, a child that is missing leaves the matching field
 * null. Variable lookups and renames are forwarded to whichever nested helpers exist.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.device.commands.service.OnDeviceScroll;
import com.mc.script.commands.branch.BranchObject;

public class HelperWaitObjectBase extends ElementHelper
{
	public static String[] s_visibleFields = {};

	boolean m_useDescription = false;
	int m_scrollDirection = OnDeviceScroll.ScrollDirection.NONE.intVal;
	int m_scrollSize = OnDeviceScroll.ScrollSize.SMALL.intVal;
	String m_deviceXMLString = "";

	/**
	 * Saved and loaded under "ActiveVariableHelper". Its default equals the simple name of the
	 * HelperWaitTextObject class, and fromDataNode replaces it with the stored value.
	 */
	String m_activeVariableHelper = "HelperWaitTextObject";
	/**
	 * The two nested helpers are independent: none, one or both may be present at once.
	 */
	HelperWaitTextObject m_helperWaitTextObject = null;
	HelperWaitObject m_helperWaitObject = null;

	//functions
	public HelperWaitObjectBase()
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

	public String getActiveVariableHelper()
	{
		return m_activeVariableHelper;
	}

	public void setActiveVariableHelper(String newValue)
	{
		m_activeVariableHelper = newValue;
	}

	public HelperWaitTextObject getHelperWaitTextObject()
	{
		return m_helperWaitTextObject;
	}

	/**
	 * Creates the text helper only when it is null and otherwise reuses it, so a load fills an
	 * existing instance in place.
	 */
	public HelperWaitTextObject getAlwaysHelperWaitTextObject()
	{
		if(m_helperWaitTextObject == null)
			m_helperWaitTextObject = new HelperWaitTextObject();

		return m_helperWaitTextObject;
	}

	public void setHelperWaitTextObject(HelperWaitTextObject helper)
	{
		m_helperWaitTextObject = helper;
	}

	public HelperWaitObject getHelperWaitObject()
	{
		return m_helperWaitObject;
	}

	public HelperWaitObject getAlwaysHelperWaitObject()
	{
		if(m_helperWaitObject == null)
			m_helperWaitObject = new HelperWaitObject();

		return m_helperWaitObject;
	}

	public void setHelperWaitObject(HelperWaitObject helper)
	{
		m_helperWaitObject = helper;
	}

	public boolean containsVariable(String variable)
	{
		// The text helper is checked first. HelperWaitObject.containsVariable always returns
		// false, so in practice only the text helper can report a match.
		if(m_helperWaitTextObject != null && m_helperWaitTextObject.containsVariable(variable) == true)
			return true;
		if(m_helperWaitObject != null && m_helperWaitObject.containsVariable(variable) == true)
			return true;
		return false;
	}

	public void renameVariable(String variable, String replace)
	{
		if(m_helperWaitTextObject != null)
			m_helperWaitTextObject.renameVariable(variable, replace);
		if(m_helperWaitObject != null)
			m_helperWaitObject.renameVariable(variable, replace);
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
		// These settings are read from this node's own keys, not from the nested HelperWaitObject
		// child, even though that child uses the same key names.
		m_useDescription = dataNode.getBool("UseDescription");
		m_scrollDirection = dataNode.getInt("ScrollDirection");
		m_scrollSize = dataNode.getInt("ScrollSize");
		m_deviceXMLString = dataNode.getString("DeviceXMLString");
		m_activeVariableHelper = dataNode.getString("ActiveVariableHelper");

		// Each child is looked up on its own by type "helper" and class name. A missing child
		// clears its field, so nothing left over from earlier state remains.
		DataNode helperWaitTextObjectNode = dataNode.findChild("helper", "HelperWaitTextObject");
		if(helperWaitTextObjectNode != null)
		{
			getAlwaysHelperWaitTextObject();
			m_helperWaitTextObject.fromDataNode(helperWaitTextObjectNode, recursive);
		}
		else
			m_helperWaitTextObject = null;
		DataNode helperWaitObjectNode = dataNode.findChild("helper", "HelperWaitObject");
		if(helperWaitObjectNode != null)
		{
			getAlwaysHelperWaitObject();
			m_helperWaitObject.fromDataNode(helperWaitObjectNode, recursive);
		}
		else
			m_helperWaitObject = null;
	}

	public DataNode toDataNode(boolean recursive)
	{
		DataNode dataNode = new DataNode("helper");
		dataNode.setName("HelperWaitObjectBase");
		return toDataNode(dataNode, recursive);
	}

	public DataNode toDataNode(DataNode dataNode, boolean recursive)
	{
		dataNode.putBool("UseDescription", m_useDescription);
		dataNode.putInt("ScrollDirection", m_scrollDirection);
		dataNode.putInt("ScrollSize", m_scrollSize);
		dataNode.putString("DeviceXMLString", m_deviceXMLString);
		dataNode.putString("ActiveVariableHelper", m_activeVariableHelper);

		// The text helper's child is written before the object helper's, and a null helper writes
		// no child, which fromDataNode reads back as null.
		if(m_helperWaitTextObject != null)
			dataNode.addChild(m_helperWaitTextObject.toDataNode(recursive));
		if(m_helperWaitObject != null)
			dataNode.addChild(m_helperWaitObject.toDataNode(recursive));
		return dataNode;
	}

	public String[] getVisisbleFields()
	{
		return s_visibleFields;
	}
}
