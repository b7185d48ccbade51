/*
 * Stores a match flag and an image header id, and reads and writes them as a "helper" node named
 * "WaitImageLibraryItem".
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.script.commands.branch.BranchObject;

public class WaitImageLibraryItem extends ElementHelper
{
	public static String[] s_visibleFields =
	{
		"ShouldMatch",
		"ImageHeaderId"
	};

	boolean m_shouldMatch = true;
	/**
	 * Null until it is set or loaded; toDataNode writes whatever it holds.
	 */
	String m_imageHeaderId = null;

	public boolean supportsChildren()
	{
		return false;
	}

	public boolean supportsReturn()
	{
		return false;
	}

	public boolean getShouldMatch()
	{
		return (m_shouldMatch);
	}

	public void setShouldMatch(boolean newValue)
	{
		m_shouldMatch = newValue;
	}

	public String getImageHeaderId()
	{
		return (m_imageHeaderId);
	}

	public void setImageHeaderId(String newValue)
	{
		m_imageHeaderId = newValue;
	}

	/**
	 * Neither field is treated as holding variables, so search finds nothing and rename changes
	 * nothing.
	 */
	public boolean containsVariable(String variable)
	{
		return (false);
	}

	public void renameVariable(String variable,
								String replace)
	{
	}

	public BranchObject[] getElementBranches()
	{
		return(new BranchObject[0]);
	}

	public void fromDataNode(DataNode dataNode)
	{
		fromDataNode(dataNode, false);
	}

	/**
	 * The recursive flag is ignored, since there are no child nodes to read.
	 */
	public void fromDataNode(DataNode dataNode,
							boolean recursive)
	{
		m_shouldMatch = dataNode.getBool("ShouldMatch");
		m_imageHeaderId = dataNode.getString("ImageHeaderId");
	}

	public DataNode toDataNode(boolean recursive)
	{
		DataNode dataNode = new DataNode("helper");
		dataNode.setName("WaitImageLibraryItem");
		return (toDataNode(dataNode, recursive));
	}

	public DataNode toDataNode(DataNode dataNode,
								boolean recursive)
	{
		dataNode.putBool("ShouldMatch", m_shouldMatch);
		dataNode.putString("ImageHeaderId", m_imageHeaderId);
		return (dataNode);
	}

	public String[] getVisisbleFields()
	{
		return (s_visibleFields);
	}
}
