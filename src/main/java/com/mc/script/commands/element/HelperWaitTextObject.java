/*
 * Holds settings for finding a piece of text, with scroll, index and captured device XML options,
 * and copies them field for field to and from a DataNode. Nothing is nested, so the recursive flag
 * has no effect.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.device.commands.service.OnDeviceScroll;
import com.mc.script.commands.branch.BranchObject;

public class HelperWaitTextObject extends ElementHelper
{
	public static String[] s_visibleFields = new String[] {};

	String m_textToClick = "";  // text to find
	boolean m_useDescription = false;  // use description to determine text
	/**
	 * Scroll settings are kept as the int values of the OnDeviceScroll enums, not as the enums.
	 * They default to no direction and the small size. fromDataNode reads back raw ints, so any
	 * int can end up here.
	 */
	int m_scrollDirection = OnDeviceScroll.ScrollDirection.NONE.intVal;
	int m_scrollSize = OnDeviceScroll.ScrollSize.SMALL.intVal;
	String m_deviceXMLString = "";
	/**
	 * The index starts at 1 while its string form starts empty. The two are stored and serialized
	 * separately, and nothing here derives one from the other.
	 */
	int m_textIndex = 1;
	String m_textIndexString = "";

	public boolean supportsChildren() { return false; }
	public boolean supportsReturn() { return false; }

	public String getTextToClick() { return m_textToClick; }
	public void setTextToClick(String newValue) { m_textToClick = newValue; }

	public boolean getUseDescription() { return m_useDescription; }
	public void setUseDescription(boolean newValue) { m_useDescription = newValue; }

	public int getScrollDirection() { return m_scrollDirection; }
	public void setScrollDirection(int newValue) { m_scrollDirection = newValue; }

	public int getScrollSize() { return m_scrollSize; }
	public void setScrollSize(int newValue) { m_scrollSize = newValue; }

	public String getDeviceXMLString() { return m_deviceXMLString; }
	public void setDeviceXMLString(final String newValue) { m_deviceXMLString = newValue; }

	public int getTextIndex() { return m_textIndex; }
	public void setTextIndex(final int newValue) { m_textIndex = newValue; }

	public String getTextIndexString() { return m_textIndexString; }
	public void setTextIndexString(final String newValue) { m_textIndexString = newValue; }

    /**
     * No field is searched for variables, so a variable used in the text to click is not reported,
     * and a rename leaves every field unchanged.
     */
    public boolean containsVariable(final String variable) { return false; }
    public void renameVariable(final String variable, final String replace) {}

	public BranchObject[] getElementBranches() { return new BranchObject[0]; }
	@Override
	public void fromDataNode(DataNode dataNode) { fromDataNode(dataNode, false); }
	@Override
	public void fromDataNode(DataNode dataNode, boolean recursive)
	{
		// Every field is overwritten from the node, so the defaults above apply only to helpers
		// that are never loaded.
		m_textToClick = dataNode.getString("TextToClick");
		m_useDescription = dataNode.getBool("UseDescription");
		m_scrollDirection = dataNode.getInt("ScrollDirection");
		m_scrollSize = dataNode.getInt("ScrollSize");
		m_deviceXMLString = dataNode.getString("DeviceXMLString");
		m_textIndex = dataNode.getInt("TextIndex");
		m_textIndexString = dataNode.getString("TextIndexString");
	}

	@Override
	public DataNode toDataNode(boolean recursive)
	{
		final DataNode dataNode = new DataNode("helper");
		dataNode.setName("HelperWaitTextObject");
		return toDataNode(dataNode, recursive);
	}

	@Override
	public DataNode toDataNode(DataNode dataNode, boolean recursive)
	{
		dataNode.putString("TextToClick", m_textToClick);
		dataNode.putBool("UseDescription", m_useDescription);
		dataNode.putInt("ScrollDirection", m_scrollDirection);
		dataNode.putInt("ScrollSize", m_scrollSize);
		dataNode.putString("DeviceXMLString", m_deviceXMLString);
		dataNode.putInt("TextIndex", m_textIndex);
		dataNode.putString("TextIndexString", m_textIndexString);
		return dataNode;
	}

	@Override
	public String[] getVisisbleFields() { return s_visibleFields ; }
}
