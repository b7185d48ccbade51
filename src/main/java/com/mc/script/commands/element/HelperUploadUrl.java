package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.script.commands.branch.BranchObject;

/**
 * Helper that carries one URL, stored under the "Url" key. It has no children, branches or
 * variable references.
 */
public class HelperUploadUrl extends ElementHelper
{
	public static String[] s_visibleFields = new String[] { };

	String m_url = null;

	public boolean supportsChildren()
	{
		return false;
	}

	public boolean supportsReturn()
	{
		return false;
	}

	public String getUrl()
	{
		return m_url;
	}
	public void setUrl(String newValue)
	{
		m_url = newValue;
	}

	public boolean containsVariable(String variable)
	{
		// The URL is never scanned for variables, so renameVariable leaves it untouched.
		return false;
	}
	public void renameVariable(String variable, String replace)
	{
	}

	public BranchObject[] getElementBranches()
	{
		return new BranchObject[0];
	}

	/**
	 * Imports the element data from the DataNode.
	 */
	@Override
	public void fromDataNode(DataNode dataNode)
	{
		this.fromDataNode(dataNode, false);
	}
	@Override
	public void fromDataNode(DataNode dataNode, boolean recursive)
	{
		// The recursive flag is ignored. m_url is replaced by whatever is stored under "Url".
		m_url = dataNode.getString("Url");
	}

	/**
	 * Exports the element data to a DataNode.
	 */
	@Override
	public DataNode toDataNode(boolean recursive)
	{
		DataNode dataNode = new DataNode("helper");
		// The node name identifies the helper type, so it must stay in step with whatever looks
		// helpers up by name.
		dataNode.setName("HelperUploadUrl");
		return this.toDataNode(dataNode, recursive);
	}
	@Override
	public DataNode toDataNode(DataNode dataNode, boolean recursive)
	{
		dataNode.putString("Url", m_url);

		return dataNode;
	}

	/**
	 * Gets an array of strings containing field names in the order they should appear.
	 */
	@Override
	public String[] getVisisbleFields()
	{
		return s_visibleFields;
	}
}
